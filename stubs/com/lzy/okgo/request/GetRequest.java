/*
 * Stand-in for OkGo's com.lzy.okgo.request.GetRequest (see com.lzy.okgo.OkGo): a GET of a URL with
 * OkGo's common headers, over the request's own client or OkGo's; the body is saved to a file.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class GetRequest<T> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private OkHttpClient client;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> client(OkHttpClient client) {
        this.client = client;
        return this;
    }

    /** Saves the body to the callback's file; the callback is called on the main thread. */
    public void execute(FileCallback callback) {
        Progress progress = new Progress();
        progress.tag = url;
        progress.fileName = callback.file.getName();
        download(callback.file, progress, () -> callback.downloadProgress(progress), () -> {
            callback.onSuccess(new Response<>(callback.file));
            callback.onFinish();
        }, callback::onFinish);
    }

    /**
     * Not OkGo API (execute and OkDownload use it): fetches on OkHttp's thread and writes the body to
     * the file, updating the progress; onProgress (at most every 100 ms), then onFinish or onError
     * run on the main thread.
     */
    public void download(File file, Progress progress, Runnable onProgress, Runnable onFinish, Runnable onError) {
        Request.Builder builder = new Request.Builder().url(url);
        OkGo.getInstance().getCommonHeaders().headersMap.forEach(builder::header);
        OkHttpClient c = client != null ? client : OkGo.getInstance().getOkHttpClient();
        c.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                mainHandler.post(onError);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
                    File folder = file.getParentFile();
                    if (folder != null && !folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot make " + folder);
                    progress.totalSize = body.contentLength();
                    progress.currentSize = 0;
                    long shown = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            progress.currentSize += n;
                            if (progress.totalSize > 0) progress.fraction = (float) progress.currentSize / progress.totalSize;
                            if (SystemClock.uptimeMillis() - shown >= 100) {
                                shown = SystemClock.uptimeMillis();
                                mainHandler.post(onProgress);
                            }
                        }
                    }
                    progress.fraction = 1;
                    mainHandler.post(onProgress);
                    mainHandler.post(onFinish);
                } catch (IOException e) {
                    e.printStackTrace();
                    mainHandler.post(onError);
                }
            }
        });
    }
}
