package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.net.GsonConvertForRx

class MainActivityRequestSlotListClosure internal constructor() : GsonConvertForRx<BaseResponse<BaseItems<String>>>()
