/*
 * Three public fields, described below, with no logic.
 */
package com.velrero.vendingmachine.model;

import java.util.List;

public class HomeData {
    /** 轮播图的地址 */
    public List<String> items;
    /** 推荐商品 */
    public List<Data_WaiMai_ShopDetail.DetailEntity> products;
    /** 加盟图片 */
    public String jiameng_img;
}
