/*
 * Fixes GsonConvertForRx's type parameter to BaseResponse<LogData>, adding no members.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.LogData
import com.velrero.vendingmachine.net.GsonConvertForRx

class ShipmentLogConverter : GsonConvertForRx<BaseResponse<LogData>>()
