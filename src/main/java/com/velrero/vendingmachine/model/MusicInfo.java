/*
 * A single list of strings named items, with no logic.
 */
package com.velrero.vendingmachine.model;

import java.util.List;

public class MusicInfo {
    /** 背景音乐的地址 */
    public List<String> items;
}
