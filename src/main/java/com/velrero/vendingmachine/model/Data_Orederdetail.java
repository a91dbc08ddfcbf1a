/*
 * Wrapper that holds one OrderdetailModel in the field detail.
 */
package com.velrero.vendingmachine.model;

public class Data_Orederdetail {
    public OrderdetailModel detail;
}
