/*
 * Handles each remote-command poll response. A new command is stored in ShipmentUtil.remoteCommand
 * and slot selection starts for it. The stored command is cleared when the response has no command
 * or the request fails. Both onNext and onError schedule the next poll on ShipmentUtil.mHandler
 * after SCAN_DURATION, so polling keeps repeating on its own.
 */
package com.velrero.vendingmachine.utils

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.CommandInfo
import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.FlowableSubscriber

import org.reactivestreams.Subscription

/**
 * 远程指令
 */
class RemoteCommandSubscriber internal constructor() : FlowableSubscriber<BaseResponse<CommandInfo>> {
    override fun onComplete() {
    }

    override fun onSubscribe(s: Subscription) {
        // Requests an unbounded number of items, so the source never has to wait for demand.
        s.request(java.lang.Long.MAX_VALUE)
    }

    override fun onNext(t: BaseResponse<CommandInfo>?) {
        if ("1" == t?.data?.has_command) {
            if (t!!.data?.command != null) {
                // A response whose log_id matches the stored command neither replaces it nor
                // selects a slot again, so a repeated response does not start the same job twice.
                if (t.data!!.command!!.log_id != ShipmentUtil.remoteCommand?.log_id) {
                    ShipmentUtil.remoteCommand = t.data!!.command
                    ShipmentUtil.remoteCommand?.let {
                        ShipmentUtil.requestSelectSlot(it)
                    }
                }
            } else {
                ShipmentUtil.remoteCommand = null
            }
        } else {
            ShipmentUtil.remoteCommand = null
        }
        ShipmentUtil.mHandler.postDelayed({ ShipmentUtil.requestRemoteCommand() }, ShipmentUtil.SCAN_DURATION)
    }

    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        t?.let { CrashReport.postCatchedException(it) }
        ShipmentUtil.remoteCommand = null
        ShipmentUtil.mHandler.postDelayed({ ShipmentUtil.requestRemoteCommand() }, ShipmentUtil.SCAN_DURATION)
    }
}
