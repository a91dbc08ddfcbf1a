/*
 * Handles the shop detail reply. On data, it marks the load as done, records the time and passes
 * the detail to the fragment in fgMarket. On failure, it clears that flag, shows a toast and
 * requests again after 30 seconds.
 */
package com.velrero.vendingmachine

import android.widget.Toast
import com.velrero.vendingmachine.fragment.SuperMarketFragment
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_WaiMai_Home
import io.reactivex.FlowableSubscriber
import org.reactivestreams.Subscription

class ShopDetailSubscriber internal constructor(val activity: MainActivity) : FlowableSubscriber<BaseResponse<Data_WaiMai_Home>> {
    override fun onSubscribe(s: Subscription) {
        s.request(java.lang.Long.MAX_VALUE)
    }

    override fun onNext(data: BaseResponse<Data_WaiMai_Home>?) {
        if (data != null) {
            activity.loadDataResult = true
            activity.lastUpdateTime = System.currentTimeMillis()
            // If fgMarket is missing or is not a SuperMarketFragment, the as? cast yields null and
            // the data is dropped without an error.
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fgMarket)
            (fragment as? SuperMarketFragment)?.setData(data.data.detail)
        }
    }

    override fun onError(t: Throwable?) {
        activity.loadDataResult = false
        t?.printStackTrace()
        // 30000 ms is a 30-second retry delay, and it repeats on every failure.
        activity.mHandler.postDelayed({ activity.requestShopDetail() }, 30000)
        Toast.makeText(activity, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show()
    }

    /**
     * Completion posts nothing; only onError schedules another request.
     */
    override fun onComplete() {

    }
}
