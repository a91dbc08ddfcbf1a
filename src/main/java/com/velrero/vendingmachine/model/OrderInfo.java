/*
 * Three string fields with no logic; unset ones are null.
 */
package com.velrero.vendingmachine.model;

/**
 * 最近一笔订单
 */
public class OrderInfo {
    public String order_id;
    public String order_type;
    public String last_time;
}
