/*
 * Driver board type codes by index; entry 0 is left blank.
 */
package com.tallanor.springboard;

/**
 * 驱动板类型：下标1 弹簧机(thj，板类型5)，下标2 格子机(gzj，板类型6)
 */
public class BoardConfig {
    public static final String[] BOARD_TYPES = new String[] { "", "thj", "gzj" };
}
