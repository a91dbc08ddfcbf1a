package com.velrero.vendingmachine.adapter

import android.content.Context

/**
 * 购物车列表(商店页的购物车)
 */
class ShopCarAdapter3(context: Context) : ShopCarAdapter2(context, false)
