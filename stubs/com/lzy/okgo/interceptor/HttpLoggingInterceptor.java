/*
 * Stand-in for OkGo's com.lzy.okgo.interceptor.HttpLoggingInterceptor (see com.lzy.okgo.OkGo): an
 * OkHttp interceptor that logs each request and its reply (with textual bodies at Level.BODY) to the
 * java.util.logging logger named by the tag, at the colour level.
 */
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class HttpLoggingInterceptor implements Interceptor {
    /**
     * Only NONE and BODY exist here; OkGo's own Level enum also has BASIC and HEADERS.
     */
    public enum Level { NONE, BODY }

    private static final long MAX_BODY = 64 * 1024;
    private final Logger logger;
    private Level printLevel = Level.NONE;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == Level.NONE) return chain.proceed(request);
        String sent = "";
        if (request.body() != null && isText(request.body().contentType())) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            sent = " " + buffer.readUtf8();
        }
        // Only the method, URL and text body are logged here, with no headers, while OkGo's BODY
        // level also prints the headers.
        logger.log(colorLevel, "--> " + request.method() + " " + request.url() + sent);
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        String received = isText(response.body().contentType()) ? " " + response.peekBody(MAX_BODY).string() : "";
        logger.log(colorLevel, "<-- " + response.code() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1_000_000 + "ms)" + received);
        return response;
    }

    private static boolean isText(MediaType type) {
        return type != null && ("text".equals(type.type()) || type.subtype().contains("json"));
    }
}
