/*
 * Fixes GsonConvertForRx's type parameter to BaseResponse<MusicInfo>; the class adds nothing else.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.MusicInfo
import com.velrero.vendingmachine.net.GsonConvertForRx

class MusicListConverter internal constructor() : GsonConvertForRx<BaseResponse<MusicInfo>>()
