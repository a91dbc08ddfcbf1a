/*
 * Stand-in for OkGo's com.lzy.okgo.callback.FileCallback (see com.lzy.okgo.OkGo): where a GET saves
 * its body, and what to do as it comes; called on the main thread, onFinish after success or failure.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;

public abstract class FileCallback {
    public final File file;

    public FileCallback(String destFileDir, String destFileName) {
        // OkGo fills in a null folder or file name for a download; this stub does not.
        file = new File(destFileDir, destFileName);
    }

    public abstract void onSuccess(Response<File> response);

    public void downloadProgress(Progress progress) {
    }

    public void onFinish() {
    }
}
