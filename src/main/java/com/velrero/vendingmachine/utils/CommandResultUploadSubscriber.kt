/*
 * Handles the answer to a remote command's result upload. Any response clears
 * ShipmentUtil.remoteCommand and schedules the next remote-command request after SCAN_DURATION. An
 * error is printed and reported to CrashReport, and then the same upload, with the same isSuccess
 * and log, is retried after that delay.
 */
package com.velrero.vendingmachine.utils

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.CommandInfo
import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.FlowableSubscriber

import org.reactivestreams.Subscription

/**
 * 上传结果
 */
class CommandResultUploadSubscriber internal constructor(private val isSuccess: Boolean, private val log: CommandInfo.CommandBean) : FlowableSubscriber<BaseResponse<Any>> {
    override fun onComplete() {
    }

    override fun onSubscribe(s: Subscription) {
        // Unbounded demand, so every item is requested at once.
        s.request(java.lang.Long.MAX_VALUE)
    }

    override fun onNext(t: BaseResponse<Any>?) {
        ShipmentUtil.remoteCommand = null
        ShipmentUtil.mHandler.postDelayed({ ShipmentUtil.requestRemoteCommand() }, ShipmentUtil.SCAN_DURATION)
    }

    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        t?.let { CrashReport.postCatchedException(it) }
        ShipmentUtil.mHandler.postDelayed({ ShipmentUtil.uploadRemoteCommandResult(isSuccess, log) }, ShipmentUtil.SCAN_DURATION)
    }
}
