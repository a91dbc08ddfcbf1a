/*
 * GsonConvertForRx bound to BaseResponse<Any>, constructible only within its module.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.net.GsonConvertForRx

class SlotStatusConverter internal constructor() : GsonConvertForRx<BaseResponse<Any>>()
