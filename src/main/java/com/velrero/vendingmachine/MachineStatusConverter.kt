/*
 * Subclasses GsonConvertForRx with BaseResponse<Any?> as its type; the internal constructor limits
 * creation to this module.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.net.GsonConvertForRx

class MachineStatusConverter internal constructor() : GsonConvertForRx<BaseResponse<Any?>>()
