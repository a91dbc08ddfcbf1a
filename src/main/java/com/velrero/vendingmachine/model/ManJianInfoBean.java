/*
 * Holds a list of tiers, each an order amount and a coupon amount kept as strings; getConfig
 * returns the list itself, or null if none was set.
 */
package com.velrero.vendingmachine.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 满减配置
 */
public class ManJianInfoBean implements Serializable {
    private ArrayList<ConfigBean> config;

    public ArrayList<ConfigBean> getConfig() {
        return config;
    }

    public static class ConfigBean implements Serializable {
        private String order_amount;
        private String coupon_amount;

        public String getOrder_amount() {
            return order_amount;
        }

        public String getCoupon_amount() {
            return coupon_amount;
        }
    }
}
