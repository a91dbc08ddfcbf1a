/*
 * Posts a json body to Api.baseUrl plus a path and returns the response text, either as a Flowable
 * or through a callback. post makes the blocking call; postWithObserver defers it until
 * subscription; postUrl runs it on the io scheduler and reports on the main thread.
 */
package com.velrero.vendingmachine.net

import android.content.Context
import com.lzy.okgo.OkGo
import com.velrero.vendingmachine.utils.OnRequestSuccessCallback
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 以 json 为请求体 POST 到 Api.baseUrl + path，使用 OkGo 的 OkHttpClient 与公共请求头
 */
object HttpUtils {
    private val JSON = MediaType.parse("application/json; charset=utf-8")

    /** 订阅时发出请求，结果为返回的 json */
    @JvmStatic
    fun postWithObserver(path: String, json: String): Flowable<String> = Flowable.fromCallable { post(path, json) }

    /**
     * 请求前回调 onBeforeAnimate，成功时在主线程回调 onSuccess(url, json)，失败时回调 onErrorAnimate。
     * context and flag are the caller's arguments: nothing here needs them.
     */
    @JvmStatic
    fun postUrl(context: Context, url: String, json: String, flag: Boolean, callback: OnRequestSuccessCallback) {
        // Called on the caller's thread before the request starts.
        callback.onBeforeAnimate()
        // fromCallable turns any exception from post, such as the IOException for a non-2xx
        // status, into onError, which leads to onErrorAnimate; each subscription sends a new
        // request.
        postWithObserver(url, json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onSuccess(url, it) }, {
                    it.printStackTrace()
                    callback.onErrorAnimate()
                })
    }

    private fun post(path: String, json: String): String {
        val builder = Request.Builder().url(Api.baseUrl + path).post(RequestBody.create(JSON, json))
        // Every common OkGo header is copied, and header() replaces any earlier value with the
        // same name.
        OkGo.getInstance().commonHeaders.headersMap.forEach { (name, value) -> builder.header(name, value) }
        // execute blocks the current thread; use closes the response once the body is read or an
        // exception leaves the block.
        OkGo.getInstance().okHttpClient.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $path")
            // A null body throws here, and the Flowable reports that as an error too.
            return response.body()!!.string()
        }
    }
}
