/*
 * Consumes slot-status upload responses. It requests unlimited items and ignores every reply and
 * completion. Errors are only printed and sent to Bugly crash reporting, and nothing is retried.
 */
package com.velrero.vendingmachine.utils

import com.velrero.vendingmachine.model.BaseResponse
import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.FlowableSubscriber

import org.reactivestreams.Subscription

/**
 * 货道状态
 */
class SlotStatusUploadSubscriber internal constructor() : FlowableSubscriber<BaseResponse<Any>> {
    override fun onComplete() {
    }

    override fun onSubscribe(s: Subscription) {
        s.request(java.lang.Long.MAX_VALUE)
    }

    override fun onNext(t: BaseResponse<Any>?) {
    }

    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        t?.let { CrashReport.postCatchedException(it) }
    }
}
