package com.velrero.vendingmachine.utils

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.net.GsonConvertForRx

/**
 * 货道状态
 */
class ShipmentUtilUploadSlotStatusClosure internal constructor() : GsonConvertForRx<BaseResponse<Any>>()
