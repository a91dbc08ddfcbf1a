/*
 * Describes one pending write: a write mode, two integer parameters, a timeout, the payload bytes,
 * whether an acknowledgement is needed and an optional MsgToSend reply. An instance can be reused:
 * clear() resets every field to its default, and update() or updateWithReply() refill it. The time
 * field is apart from these and changes only through setTime() or clear().
 */
package com.tallanor.springboard.drive;

public class SendTask {

    private int writeMode = -1;
    private int param1 = -1;
    private int param2 = -1;
    /**
     * Neither constructor nor either update method sets time, so it stays 0 until setTime() is
     * called.
     */
    private long time = 0;
    private long timeout = 0;
    private boolean needsAck = false;
    private MsgToSend reply = null;
    private byte[] bytes;

    public SendTask(int writeMode, int param1, int param2, long timeout, byte[] bytes, boolean needsAck) {
        super();
        this.writeMode = writeMode;
        this.param1 = param1;
        this.param2 = param2;
        this.timeout = timeout;
        // The array is stored by reference, so later changes by the caller show through
        // getBytes().
        this.bytes = bytes;
        this.needsAck = needsAck;
    }

    public SendTask(int writeMode, int param1, int param2, long timeout, byte[] bytes, boolean needsAck, MsgToSend reply) {
        super();
        this.writeMode = writeMode;
        this.param1 = param1;
        this.param2 = param2;
        this.timeout = timeout;
        this.bytes = bytes;
        this.needsAck = needsAck;
        this.reply = reply;
    }

    /**
     * Leaves reply and time untouched, so a reused task keeps its previous reply unless clear()
     * runs first or updateWithReply() is used.
     */
    public void update(int writeMode, int param1, int param2, long timeout, byte[] bytes, boolean needsAck) {
        this.writeMode = writeMode;
        this.param1 = param1;
        this.param2 = param2;
        this.timeout = timeout;
        this.bytes = bytes;
        this.needsAck = needsAck;
    }

    public void updateWithReply(int writeMode, int param1, int param2, long timeout, byte[] bytes, boolean needsAck, MsgToSend reply) {
        this.writeMode = writeMode;
        this.param1 = param1;
        this.param2 = param2;
        this.timeout = timeout;
        this.bytes = bytes;
        this.needsAck = needsAck;
        this.reply = reply;
    }

    public void clear() {
        this.writeMode = -1;
        this.param1 = -1;
        this.param2 = -1;
        this.time = 0;
        this.timeout = 0;
        this.needsAck = false;
        this.bytes = null;
        this.reply = null;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWriteMode() {
        return writeMode;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getParam1() {
        return param1;
    }

    public int getParam2() {
        return param2;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean needsAck() {
        return needsAck;
    }

    public MsgToSend getReply() {
        return reply;
    }
}
