/*
 * GsonConvertForRx subclass whose target type is BaseResponse of PaymentInfo.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.PaymentInfo
import com.velrero.vendingmachine.net.GsonConvertForRx

class PayStatusConverter : GsonConvertForRx<BaseResponse<PaymentInfo>>()
