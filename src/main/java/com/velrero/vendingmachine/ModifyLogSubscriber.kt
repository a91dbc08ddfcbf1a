/*
 * Receives the result of a log modification request and drives OrderActivity from it. A failure
 * shows a toast, prints the error and switches the page to PAGE_STATE_FAIL. A response with error
 * 0 schedules the next requestShipmentLog five seconds later, while any other response is only
 * printed.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_Orederdetail
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.utils.ToastUtil

import io.reactivex.FlowableSubscriber

import org.reactivestreams.Subscription

class ModifyLogSubscriber(private val activity: OrderActivity) : FlowableSubscriber<BaseResponse<Data_Orederdetail>> {
    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        if (t is GsonConvertForRx.ServerErrorException) {
            t.message?.let { ToastUtil.show(it) }
        } else {
            ToastUtil.show("网络出错，请稍后再试")
        }
        activity.printError(t)
        activity.changeState(OrderActivity.PAGE_STATE_FAIL)

    }

    override fun onComplete() {
    }

    override fun onSubscribe(s: Subscription) {
        // Unbounded demand, so every emitted response reaches onNext.
        s.request(java.lang.Long.MAX_VALUE)
    }

    override fun onNext(t: BaseResponse<Data_Orederdetail>?) {
        activity.printText("修改结果：{error:" + t?.error)
        if (null != t && t.error == 0) {
            // Clears everything queued on the handler, so only this one delayed requestShipmentLog
            // stays pending.
            activity.handler.removeCallbacksAndMessages(null)
            activity.handler.postDelayed({ activity.requestShipmentLog() }, 5000L)
        }
    }

}
