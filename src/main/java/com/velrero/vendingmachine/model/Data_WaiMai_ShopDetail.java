/*
 * Wraps one product record, DetailEntity, which keeps ids, prices and flags as strings and keeps
 * stock and starting quantity as ints.
 */
package com.velrero.vendingmachine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Data_WaiMai_ShopDetail {
    public DetailEntity detail;

    /**
     * 商品
     */
    public static class DetailEntity implements Serializable {
        /**
         * DetailEntity is Serializable because Goods, itself Serializable, holds one in
         * productsEntity, and ShopDetail reaches lists of them through MarketProductsInfoBean.
         */
        public String product_id;
        public String shop_id;
        public String cate_id;
        public String cat_id;
        public String cate_str;
        public String title;
        public String intro;
        public String photo;
        /**
         * photos is declared as an ArrayList, while photos_detail may be any List.
         */
        public ArrayList<String> photos;
        public List<String> photos_detail;
        public String price;
        public String oldprice;
        public String package_price;
        public String unit;
        /** 库存 */
        public int sale_sku;
        /** 起售数量 */
        public int start_selling;
        public String sales;
        public String good;
        /** 货道 */
        public String huodao;
        public String phone;
        public String quota;
        public String is_spec;
        public String is_must;
        public String is_discount;
        public String disclabel;
        public String quotalabel;
        public String is_half;
        public String halflabel;
        public String chucan_time_label;

        public static class SpecificationEntity {
        }

        public static class SpecsEntity {
        }
    }
}
