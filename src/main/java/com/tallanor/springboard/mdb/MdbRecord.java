/*
 * Carries an int type, a validity flag and two strings that no method changes after construction,
 * since the class has only getters.
 */
package com.tallanor.springboard.mdb;

public class MdbRecord {
    /**
     * Both constructors assign type, so its -1 default is never observed.
     */
    private int type = -1;
    private boolean valid = false;
    private String number = "";
    private String remark = "";

    /**
     * Leaves valid at false; number and remark are stored as passed, including null.
     */
    public MdbRecord(int type, String number, String remark) {
        this.type = type;
        this.number = number;
        this.remark = remark;
    }

    public MdbRecord(int type, boolean valid, String number, String remark) {
        this.type = type;
        this.valid = valid;
        this.number = number;
        this.remark = remark;
    }

    public int getType() {
        return type;
    }

    public boolean isValid() {
        return  valid;
    }

    public String getNumber() {
        return number;
    }

    public String  getRemark() {
        return remark;
    }
}
