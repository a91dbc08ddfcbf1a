package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.MusicInfo
import com.velrero.vendingmachine.net.GsonConvertForRx

class MainActivityRequestVideoListClosure internal constructor() : GsonConvertForRx<BaseResponse<MusicInfo>>()
