/*
 * Holds a single order_id string and nothing else.
 */
package com.velrero.vendingmachine.model;

public class Data_WaiMai_CreateOrder {
    public String order_id;
}
