/*
 * Not a BaseResponse, so GsonConvertForRx cannot be applied to it.
 */
package com.velrero.vendingmachine.model;

/**
 * 商品详情接口的返回，这里 error 是字符串
 */
public class Response_WaiMai_ShopDetail {
    public String error;
    public Data_WaiMai_ShopDetail data;
}
