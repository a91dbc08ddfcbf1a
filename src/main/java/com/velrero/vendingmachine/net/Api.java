package com.velrero.vendingmachine.net;

/**
 * 服务端地址与本机的登录信息
 */
public class Api {
    /** The kiosk server. No address of the real one is known: it points at this machine (KioskServer's default port). */
    public static String baseUrl = "http://127.0.0.1:8080/";
    public static String shopId = "";
    public static String machineId = "";
    public static String machineCode = "";
    public static String mobile = "";
    /** 店铺的限购数量 */
    public static String quta;
    public static boolean isDoorOpen = false;
    /** No temperature sensor is read: reported empty. */
    public static String temperature = "";
    /** 管理密码验证通过后可以退出 */
    public static boolean canExit = false;
}
