/*
 * Shop data with categories, per-category products, limits, discount tiers and minimum order
 * settings, kept mostly as strings.
 */
package com.velrero.vendingmachine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopDetail implements Serializable {
    public String shop_id;
    /** 一级分类 */
    public ArrayList<ItemsEntity> items;
    public List<MarketProductsInfoBean> firstgroup_items;
    /**
     * advs is a list of plain Object, so its elements have no declared type.
     */
    public List<Object> advs;
    /** 限购数量 */
    public String quota;
    public String can_zero_ziti;
    /**
     * ManJianInfoBean and the nested entities are Serializable as well, which this class needs in
     * order to be serialized as a whole.
     */
    public ManJianInfoBean manjian;
    /** 是否首单 */
    public String is_first;
    public String first_youhui;
    public SupportEntity support;
    /** 起送价的计算方式：1 按优惠后的价格 */
    public String min_amount_type;
    public String min_amount;

    public static class ItemsEntity implements Serializable {
        public String cate_id;
        public String shop_id;
        public String title;
    }

    public static class SupportEntity implements Serializable {
        public String first_share;
    }
}
