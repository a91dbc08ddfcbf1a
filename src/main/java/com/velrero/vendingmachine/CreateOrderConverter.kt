/*
 * GsonConvertForRx subclass whose target type is BaseResponse of Data_WaiMai_CreateOrder.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_WaiMai_CreateOrder
import com.velrero.vendingmachine.net.GsonConvertForRx

class CreateOrderConverter : GsonConvertForRx<BaseResponse<Data_WaiMai_CreateOrder>>()
