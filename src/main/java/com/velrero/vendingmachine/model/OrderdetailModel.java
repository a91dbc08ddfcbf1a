/*
 * Order id with its products nested two levels deep: each ProductsBean holds a list of
 * ProductModle.
 */
package com.velrero.vendingmachine.model;

import java.util.List;

public class OrderdetailModel {
    public String order_id;
    public List<ProductsBean> products;

    public static class ProductsBean {
        public List<ProductModle> product;
    }
}
