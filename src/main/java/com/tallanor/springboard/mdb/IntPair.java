/*
 * Holds two mutable ints, set together by the constructor and changed separately by the setters.
 */
package com.tallanor.springboard.mdb;

public class IntPair {
    /**
     * The -1 defaults are never seen, since the only constructor overwrites both fields.
     */
    private int first = -1;
    private int second = -1;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getFirst() {
        return first;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getSecond() {
        return second;
    }
}
