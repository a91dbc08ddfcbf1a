/*
 * Builds a new OkHttpClient on each call, with body-level logging, two-minute timeouts and cookies
 * kept only in memory.
 */
package com.velrero.vendingmachine

import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.MemoryCookieStore
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import okhttp3.OkHttpClient

/**
 * As a function object it can be passed wherever a () -> OkHttpClient supplier is needed; invoke
 * never caches, so each call gets its own client and its own cookie store.
 */
internal object DownloadClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val builder = OkHttpClient.Builder()

        val loggingInterceptor = HttpLoggingInterceptor("OkGo2")
        val colorLevel = Level.INFO

        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
        // Logged lines are written at java.util.logging INFO level.
        loggingInterceptor.setColorLevel(colorLevel)
        builder.addInterceptor(loggingInterceptor)

        // 120000 ms is 120 s, or two minutes, applied alike to read, write and connect.
        builder.readTimeout(120000L, TimeUnit.MILLISECONDS)
        builder.writeTimeout(120000L, TimeUnit.MILLISECONDS)
        builder.connectTimeout(120000L, TimeUnit.MILLISECONDS)

        //使用内存保持cookie，app退出后，cookie消失
        builder.cookieJar(CookieJarImpl(MemoryCookieStore()))

        return builder.build()
    }
}
