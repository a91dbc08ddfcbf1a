/*
 * Replaces the activity's slot ID list and starts a slot check round 30 seconds later. If the
 * request fails, it reports to Bugly and requests the list again after 30 seconds.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.FlowableSubscriber
import org.reactivestreams.Subscription

class SlotListSubscriber internal constructor(val activity: MainActivity) : FlowableSubscriber<BaseResponse<BaseItems<String>>> {

    override fun onSubscribe(s: Subscription) {
        s.request(java.lang.Long.MAX_VALUE)
    }

    override fun onNext(t: BaseResponse<BaseItems<String>>?) {
        // A null reply, data or items leaves the current list and statuses as they are.
        t?.data?.items?.let {
            // Both collections are cleared before refilling, so no status from an earlier list
            // remains.
            activity.mSlotList.clear()
            activity.slotStatus.clear()
            activity.mSlotList.addAll(it)
            // An empty list starts no check round, and nothing here asks for the list again.
            if (!activity.mSlotList.isEmpty()) {
                activity.mHandler.postDelayed({ activity.checkNextSlot(null) }, 30 * 1000L)
            }
        }
    }

    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        t?.let { CrashReport.postCatchedException(it) }
        activity.mHandler.postDelayed({ activity.requestSlotList() }, 30 * 1000L)
    }

    override fun onComplete() {}
}
