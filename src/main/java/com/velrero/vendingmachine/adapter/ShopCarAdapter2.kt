package com.velrero.vendingmachine.adapter

import android.content.Context
import com.velrero.vendingmachine.model.OrderingPersonBean

/**
 * 购物车列表(确认订单页与商品详情页的购物车)
 */
open class ShopCarAdapter2(context: Context, isConfirmPage: Boolean) :
    ShopCarListAdapter(context, OrderingPersonBean()) {

    fun clearData() = setData(null)

    fun setOnRefreshListener(listener: () -> Unit) = setRefreshListener { listener() }
}
