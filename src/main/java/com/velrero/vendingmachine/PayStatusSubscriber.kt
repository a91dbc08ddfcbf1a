/*
 * Handles a pay-status reply for one order in ConfirmOrderActivity. It shows the amount, and if
 * the order is paid it opens OrderActivity and finishes. Otherwise, and on any error, it schedules
 * checkPayStatus again after 2000 ms on activity.handler.
 */
package com.velrero.vendingmachine

import android.view.View
import android.widget.TextView
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.PaymentInfo
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.moneyFormat
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.FlowableSubscriber
import org.reactivestreams.Subscription

class PayStatusSubscriber(
    private val activity: ConfirmOrderActivity,
    private val orderId: String
) : FlowableSubscriber<BaseResponse<PaymentInfo>> {
    override fun onComplete() {
    }

    override fun onSubscribe(s: Subscription) {
        // The Subscription is stored on the activity, so the activity has a handle to the current
        // poll.
        activity.payStatusSubscription = s
        s.request(Long.MAX_VALUE)
    }

    override fun onNext(t: BaseResponse<PaymentInfo>?) {
        try {
            // Any null along the chain, or any status other than the string "1", counts as unpaid
            // and leads to another poll.
            val isPaid = t?.data?.detail?.pay_status == "1"
            val paymentText: TextView = activity.findViewById<View>(R.id.payment)
                .findViewById(R.id.tvPrice)
            // A null amount sets the text to null, which leaves the price view empty.
            paymentText.text =
                t?.data?.detail?.amount?.let {
                    moneyFormat(it)
                }
            if (isPaid) {
                activity.startActivity(
                    OrderActivity.buildIntent(
                        activity,
                        orderId
                    )
                )
                activity.finish()
            } else {
                // Not paid yet: poll again shortly
                activity.handler.postDelayed({
                    activity.checkPayStatus(
                        orderId
                    )
                }, 2000)
            }
        } catch (ex: Exception) {
            // An exception here is reported but no new check is posted, so polling stops for this
            // subscriber.
            ex.printStackTrace()
            CrashReport.postCatchedException(ex)
        }
    }

    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        // A failed request is retried after the same 2000 ms delay, and a fixed toast is shown
        // each time.
        activity.handler.postDelayed({ activity.checkPayStatus(orderId) }, 2000)
        ToastUtil.show("网络出错，请稍后再试！")
        if (t != null) {
            CrashReport.postCatchedException(t)
        }
    }

}
