/*
 * Pins GsonConvertForRx to BaseResponse<Data_Orederdetail>, a named converter class for order
 * detail responses.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_Orederdetail
import com.velrero.vendingmachine.net.GsonConvertForRx

class OrderDetailConverter : GsonConvertForRx<BaseResponse<Data_Orederdetail>>()
