package com.velrero.vendingmachine

import com.velrero.vendingmachine.utils.OnShopCarInfoChangeListener

class ShopActivityUpdateShopCarBottomTipClosure1x1x1 :OnShopCarInfoChangeListener{
    override fun updateCouData(chajia: Double) {

    }

    override fun showCouYiCou(need: Boolean) {

    }
}
