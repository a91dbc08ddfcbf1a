/*
 * Immutable message from the driver board: every field is public and final, and the one
 * constructor sets them in the same order as its parameters. The class itself gives the integer
 * params, flag, text, json and the four Object fields no meaning.
 */
package com.tallanor.springboard.control;

import com.google.gson.JsonObject;

/**
 * 驱动板上报的消息(经 EventBus 发出)
 */
public class MessageFromDrive {
    public final int boardType;
    public final int grpNo;
    public final int cmdType;
    public final int param1;
    public final int param2;
    public final int param3;
    public final long param4;
    public final boolean flag;
    public final Object obj1;
    public final String data;
    public final Object obj2;
    public final Object obj3;
    public final Object obj4;
    public final JsonObject json;

    /**
     * Arguments are stored as passed, with no checks, so any reference field may be null.
     */
    public MessageFromDrive(int boardType, int grpNo, int cmdType, int param1, int param2, int param3, long param4,
                            boolean flag, Object obj1, String data, Object obj2, Object obj3, Object obj4, JsonObject json) {
        this.boardType = boardType;
        this.grpNo = grpNo;
        this.cmdType = cmdType;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.flag = flag;
        this.obj1 = obj1;
        this.data = data;
        this.obj2 = obj2;
        this.obj3 = obj3;
        this.obj4 = obj4;
        this.json = json;
    }
}
