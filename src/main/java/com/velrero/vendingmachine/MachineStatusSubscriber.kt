/*
 * Receives the reply to a machine status upload and, whether the stream completes or fails, posts
 * the next request after uploadMachineStatusDuration, so the uploads repeat for as long as the
 * activity's handler runs.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.FlowableSubscriber
import org.reactivestreams.Subscription

class MachineStatusSubscriber internal constructor(val activity: MainActivity) : FlowableSubscriber<BaseResponse<Any?>> {

    override fun onSubscribe(s: Subscription) {
        s.request(Long.MAX_VALUE)
    }

    /**
     * The reply's content is ignored; only the stream's end drives the next request.
     */
    override fun onNext(t: BaseResponse<Any?>?) {

    }

    /**
     * A failure is reported to Bugly, but the cycle still goes on.
     */
    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        t?.let { CrashReport.postCatchedException(it) }
        activity.mHandler.postDelayed({ activity.requestMachineStatus() }, activity.uploadMachineStatusDuration)
    }

    override fun onComplete() {
        activity.mHandler.postDelayed({ activity.requestMachineStatus() }, activity.uploadMachineStatusDuration)
    }
}
