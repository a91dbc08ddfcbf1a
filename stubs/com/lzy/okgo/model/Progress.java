/*
 * Stand-in for OkGo's com.lzy.okgo.model.Progress (see com.lzy.okgo.OkGo): how far a download is.
 */
package com.lzy.okgo.model;

public class Progress {
    /** The download task's tag, or the URL of a plain request. */
    public String tag;
    public String fileName;
    /** 0 to 1; stays 0 while the size is unknown. */
    public volatile float fraction;
    public volatile long currentSize;
    /** -1 when the server does not say. */
    public volatile long totalSize;
}
