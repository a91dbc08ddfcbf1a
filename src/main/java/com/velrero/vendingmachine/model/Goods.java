/*
 * Item for product lists and the cart. It either carries product fields and productsEntity or,
 * when cateNodeInfo is not null, stands for a category heading.
 */
package com.velrero.vendingmachine.model;

import java.io.Serializable;

/**
 * 列表与购物车使用的商品；cateNodeInfo 不为空时它是分类的标题节点
 */
public class Goods implements Serializable {
    /**
     * Java serialization writes out referenced objects, so a Goods can be serialized only if
     * productsEntity and cateNodeInfo are serializable too.
     */
    public Data_WaiMai_ShopDetail.DetailEntity productsEntity;
    public CateNodeInfo cateNodeInfo;
    /** 商品编号:规格，如 "12:0" */
    public String product_id;
    /**
     * productId is separate from product_id; the getter and setter below touch only product_id.
     */
    public String productId;
    public String spec_id;
    public String shop_id;
    public String shop_name;
    public String name;
    public String title;
    public String logo;
    public String typeId;
    public String cate_id;
    public String cat_id;
    public String price;
    public String oldprice;
    public String diffprice;
    /** 打包费 */
    public String pagePrice;
    public String unit;
    /**
     * Unlike the text fields, these two ints default to 0 rather than null.
     */
    public int sale_sku;
    public int start_selling;
    public String is_spec;
    public String is_must;
    public String is_discount;
    public String is_half;
    public String halflabel;
    public String chucan_time_label;
    public String intro;

    /**
     * Leaves every reference field null and both ints 0; fields are then set directly or through
     * the setters.
     */
    public Goods() {
    }

    /** The last argument (-1 at the only caller) is not kept: nothing reads it. */
    public Goods(Data_WaiMai_ShopDetail.DetailEntity productsEntity, String product_id, String title, int unused) {
        this.productsEntity = productsEntity;
        this.product_id = product_id;
        this.title = title;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPagePrice(String pagePrice) {
        this.pagePrice = pagePrice;
    }

    public String getCate_id() {
        return cate_id;
    }

    public String getCat_id() {
        return cat_id;
    }

    public int getStart_selling() {
        return start_selling;
    }

    public String getIs_must() {
        return is_must;
    }

    public String getIs_half() {
        return is_half;
    }
}
