/*
 * Both counts are strings, so callers must parse them.
 */
package com.velrero.vendingmachine.model;

/**
 * 一种商品的出货结果
 */
public class ProductInfo {
    public String product_id;
    /** 出货成功的数量 */
    public String success;
    /** 出货失败的数量 */
    public String error;
}
