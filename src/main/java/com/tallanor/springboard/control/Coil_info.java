/*
 * Holds a slot number with its price text for the digit display; both are set once in the
 * constructor and only getters are offered.
 */
package com.tallanor.springboard.control;

/**
 * 货道信息：货道号与价格(数码管显示用)
 */
public class Coil_info {
    private int coil_id;
    private String par_price;

    public Coil_info(int coil_id, String par_price) {
        this.coil_id = coil_id;
        this.par_price = par_price;
    }

    public int getCoil_id() { return coil_id; }
    public String getPar_price() { return par_price; }
}
