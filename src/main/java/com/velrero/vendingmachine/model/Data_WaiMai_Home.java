/*
 * Wrapper that holds one ShopDetail in the field detail.
 */
package com.velrero.vendingmachine.model;

public class Data_WaiMai_Home {
    public ShopDetail detail;
}
