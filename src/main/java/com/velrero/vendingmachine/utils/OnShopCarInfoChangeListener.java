/*
 * Two callbacks: an amount to show, and whether the prompt is shown.
 */
package com.velrero.vendingmachine.utils;

/**
 * 购物车底部提示中的“凑一凑”
 */
public interface OnShopCarInfoChangeListener {
    /** 距离下一档满减还差的金额，-1 为没有 */
    void updateCouData(double chajia);

    void showCouYiCou(boolean show);
}
