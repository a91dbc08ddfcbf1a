/*
 * Holds a person id, "-1" by default, and a multi-person flag, false by default; there are no
 * setters.
 */
package com.velrero.vendingmachine.model;

import java.io.Serializable;

/**
 * 点餐人：这台机器只有一个，多人点餐不开启
 */
public class OrderingPersonBean implements Serializable {
    private String orderingPersonId = "-1";
    private boolean mutiPersonOrdering;

    public String getOrderingPersonId() {
        return orderingPersonId;
    }

    public boolean isMutiPersonOrdering() {
        return mutiPersonOrdering;
    }
}
