/*
 * Carries an operation's result: numeric code, success flag, message and detail, set once by the
 * constructor and only read afterwards by the getters.
 */
package com.tallanor.springboard.drive;

public class ReplyInfo {

    private String message = null;
    private int code = -1;
    private int index = -1;
    private boolean success = false;
    private String detail = null;
    private String tag = null;
    private String memo = null;

    /**
     * Every construction overwrites code's -1 default, so it is never observed.
     */
    public ReplyInfo(int code, boolean success, String message, String detail) {
        super();
        this.code = code;
        this.success = success;
        this.message = message;
        this.detail = detail;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDetail() {
        return detail;
    }

    public int getCode() {
        return code;
    }
}
