/*
 * Order line fields: product_number is an int, while prices and huodao are strings.
 */
package com.velrero.vendingmachine.model;

/**
 * 订单中的商品
 */
public class ProductModle {
    public String product_id;
    public String product_name;
    public String product_photo;
    public String product_price;
    public String oldprice;
    public int product_number;
    public String huodao;
}
