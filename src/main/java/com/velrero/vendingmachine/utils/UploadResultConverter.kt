package com.velrero.vendingmachine.utils

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.net.GsonConvertForRx

/**
 * 上传结果
 */
class UploadResultConverter internal constructor() : GsonConvertForRx<BaseResponse<Any>>()
