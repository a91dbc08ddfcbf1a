/*
 * Two public string fields with no logic; an unset field is null.
 */
package com.velrero.vendingmachine.model;

public class ContactInfo {
    /** 客服电话 */
    public String kefu;
    /** 客服二维码图片 */
    public String ke_qr;
}
