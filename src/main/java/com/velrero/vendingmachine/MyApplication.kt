/*
 * Sets up process-wide services at app start. After the parent's startup, it writes board and
 * serial-port settings into the shared TcnShareUseData instance, then initializes LitePal, OkGo,
 * Hawk, toasts and Bugly crash reporting. initOkGo reads the okHttpClient getter once, so network
 * defaults are fixed at launch.
 */
package com.velrero.vendingmachine

import android.content.Context
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.MemoryCookieStore
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import com.lzy.okgo.model.HttpHeaders
import com.orhanobut.hawk.Hawk
import com.velrero.vendingmachine.utils.ToastUtil
import com.tallanor.springboard.control.TcnShareUseData
import com.tallanor.springboard.control.TcnVendApplication
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import okhttp3.OkHttpClient
import org.litepal.LitePal

class MyApplication : TcnVendApplication() {
    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        TcnShareUseData.getInstance().boardSerPortFirst = "/dev/ttyS1"
        TcnShareUseData.getInstance().serPortGroupMapFirst = "0"
        TcnShareUseData.getInstance().boardType = "thj"
        TcnShareUseData.getInstance().boardTypeSecond = "gzj"
        LitePal.initialize(context)
        initOkGo()
        Hawk.init(context).build()
        ToastUtil.init(context)
        //腾讯Bugly初始化
        CrashReport.initCrashReport(context, "BUGLY_APP_ID", true)
        // Sends RxJava errors that reach the global hook to Bugly as caught exceptions, rather
        // than having RxJava rethrow them to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler { t: Throwable? -> CrashReport.postCatchedException(t) }
    }

    private fun initOkGo() {
        val headers = HttpHeaders()
        headers.put("User-Agent", "android")
        // Every request made through OkGo afterwards carries User-Agent "android" and skips the
        // cache.
        OkGo.getInstance().init(this)
                .setOkHttpClient(okHttpClient)
                .setCacheMode(CacheMode.NO_CACHE)
                .setCacheTime(-1)
                .addCommonHeaders(headers)

    }

    /**
     * Computed property: each read builds a new client, and it is read only once, in initOkGo.
     */
    private val okHttpClient: OkHttpClient
        get() {
            val builder = OkHttpClient.Builder()

            val loggingInterceptor = HttpLoggingInterceptor("OkGo")
            val colorLevel = Level.INFO

            // BODY level logs full request and response bodies, with "OkGo" as the tag.
            loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
            loggingInterceptor.setColorLevel(colorLevel)
            builder.addInterceptor(loggingInterceptor)

            // Read, write and connect each time out after 15 seconds.
            builder.readTimeout(15000, TimeUnit.MILLISECONDS)
            builder.writeTimeout(15000, TimeUnit.MILLISECONDS)
            builder.connectTimeout(15000, TimeUnit.MILLISECONDS)

            //使用内存保持cookie，app退出后，cookie消失
            builder.cookieJar(CookieJarImpl(MemoryCookieStore()))

            return builder.build()
        }
}
