/*
 * Stand-in for OkServer's com.lzy.okserver.download.DownloadTask (see com.lzy.okserver.OkDownload):
 * one download into OkDownload's folder, telling its listeners on the main thread.
 */
package com.lzy.okserver.download;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadTask {
    /** Listeners by their tag. */
    public final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    public final Progress progress = new Progress();
    private final GetRequest<File> request;
    private boolean running;
    private boolean done;

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress.tag = tag;
        progress.fileName = tag;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    /** Tasks live in memory only (see OkDownload): there is nothing more to keep. */
    public DownloadTask save() {
        return this;
    }

    /** Downloads unless running or done. */
    public void start() {
        if (running || done) return;
        running = true;
        progress.fraction = 0;
        File file = new File(OkDownload.getInstance().getFolder(), progress.fileName);
        for (DownloadListener l : listeners()) l.onStart(progress);
        request.download(file, progress, () -> {
            for (DownloadListener l : listeners()) l.onProgress(progress);
        }, () -> {
            running = false;
            done = true;
            for (DownloadListener l : listeners()) l.onFinish(file, progress);
        }, () -> {
            running = false;
            for (DownloadListener l : listeners()) l.onError(progress);
        });
    }

    /** Downloads again from the start, unless running. */
    public void restart() {
        done = false;
        start();
    }

    private ArrayList<DownloadListener> listeners() {
        return new ArrayList<>(listeners.values());
    }
}
