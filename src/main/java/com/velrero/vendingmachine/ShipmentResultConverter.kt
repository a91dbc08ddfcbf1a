/*
 * Fixes GsonConvertForRx's type parameter to BaseResponse wrapping BaseItems of ProductInfo; no
 * members are added.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.ProductInfo
import com.velrero.vendingmachine.net.GsonConvertForRx

class ShipmentResultConverter : GsonConvertForRx<BaseResponse<BaseItems<ProductInfo>>>()
