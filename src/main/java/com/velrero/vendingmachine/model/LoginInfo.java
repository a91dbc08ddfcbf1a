/*
 * Six string fields with no logic; each is null until filled.
 */
package com.velrero.vendingmachine.model;

public class LoginInfo {
    public String shop_id;
    public String machine_id;
    /** 第二串口的组号 */
    public String sata;
    /** 第二串口 */
    public String port;
    public String machine_code;
    public String mobile;
}
