/*
 * Fixes the generic Gson converter's target type, so product-loading responses parse into
 * BaseResponse of BaseItems of MarketProductsInfoBean.
 */
package com.velrero.vendingmachine.fragment

import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.MarketProductsInfoBean
import com.velrero.vendingmachine.net.GsonConvertForRx

class LoadProductsConverter : GsonConvertForRx<BaseResponse<BaseItems<MarketProductsInfoBean>>>()
