/*
 * Fixes GsonConvertForRx's type parameter to BaseResponse<Data_WaiMai_Home>; the class adds no
 * members of its own.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_WaiMai_Home
import com.velrero.vendingmachine.net.GsonConvertForRx

class ShopDetailConverter internal constructor() : GsonConvertForRx<BaseResponse<Data_WaiMai_Home>>()
