/*
 * Implements OnShopCarInfoChangeListener with empty bodies, so both callbacks do nothing wherever
 * a listener is required.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.utils.OnShopCarInfoChangeListener

class NoOpShopCarInfoListener :OnShopCarInfoChangeListener{
    override fun updateCouData(chajia: Double) {

    }

    override fun showCouYiCou(need: Boolean) {

    }
}
