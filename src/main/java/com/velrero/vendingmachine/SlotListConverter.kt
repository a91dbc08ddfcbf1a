/*
 * Pins GsonConvertForRx to BaseResponse<BaseItems<String>>; the internal constructor means only
 * this module can create it.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.net.GsonConvertForRx

class SlotListConverter internal constructor() : GsonConvertForRx<BaseResponse<BaseItems<String>>>()
