/*
 * Pins GsonConvertForRx to BaseResponse<HomeData>, giving a named converter class for that
 * response type.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.HomeData
import com.velrero.vendingmachine.net.GsonConvertForRx

class BannerConverter :GsonConvertForRx<BaseResponse<HomeData>>(){}
