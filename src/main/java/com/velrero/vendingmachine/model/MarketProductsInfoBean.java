/*
 * One category's id, parent, title and shop with its product list; it is Serializable so that
 * ShopDetail, which holds a list of these, can be serialized.
 */
package com.velrero.vendingmachine.model;

import java.io.Serializable;
import java.util.List;

/**
 * 一个分类和它的商品
 */
public class MarketProductsInfoBean implements Serializable {
    public String cate_id;
    public String parent_id;
    public String title;
    public String shop_id;
    public List<Data_WaiMai_ShopDetail.DetailEntity> products;
}
