/*
 * Stand-in for OkServer 2's download manager (com.lzy.okserver.OkDownload), which cannot be had here.
 * Not the real library: the members the app calls. Tasks are kept by tag in memory only (the real one
 * also keeps them in a database across restarts) and download into the folder through OkGo's GET.
 */
package com.lzy.okserver;

import android.os.Environment;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OkDownload {
    private static final OkDownload instance = new OkDownload();
    private final Map<String, DownloadTask> taskMap = new LinkedHashMap<>();
    private String folder;

    public static OkDownload getInstance() {
        return instance;
    }

    /** The task of the tag, made for the request when there is none. */
    public static DownloadTask request(String tag, GetRequest<File> request) {
        DownloadTask task = instance.taskMap.get(tag);
        if (task == null) {
            task = new DownloadTask(tag, request);
            instance.taskMap.put(tag, task);
        }
        return task;
    }

    public OkDownload setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    /** Where tasks save their files, by default the "download" folder of the external storage. */
    public String getFolder() {
        return folder != null ? folder : new File(Environment.getExternalStorageDirectory(), "download").getPath();
    }

    public Map<String, DownloadTask> getTaskMap() {
        return taskMap;
    }

    /** Starts every task that is neither running nor done. */
    public void startAll() {
        for (DownloadTask task : new ArrayList<>(taskMap.values())) task.start();
    }

    public boolean hasTask(String tag) {
        return taskMap.containsKey(tag);
    }

    public DownloadTask getTask(String tag) {
        return taskMap.get(tag);
    }

    public DownloadTask removeTask(String tag) {
        return taskMap.remove(tag);
    }
}
