/*
 * Shows the products of one vending-machine order and their shipment log, then closes itself when
 * a 240-second countdown ends or the user taps back. onCreate checks the code and order type, then
 * starts the order-detail request and the countdown side by side. A successful detail response
 * fills the list through initDetail. Only after that does it start the shipment-log request, whose
 * results go into the same ProductAdapter keyed by product id. Both requests store their
 * Subscription in one shared field, which onDestroy cancels along with the countdown Disposable.
 */
package com.velrero.vendingmachine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.helper.widget.Layer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrero.vendingmachine.adapter.ProductAdapter
import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_Orederdetail
import com.velrero.vendingmachine.model.OrderdetailModel
import com.velrero.vendingmachine.model.ProductInfo
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.ToastUtil
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.FlowableSubscriber
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.reactivestreams.Subscription
import java.util.concurrent.TimeUnit

class RecorderActivity : AppCompatActivity() {
    companion object {
        /**
         * Packs the three extras under the keys onCreate reads back; when lastTime is null the
         * take-time label keeps its layout text.
         */
        fun buildIntent(context: Context, code: String, orderType: String, lastTime: String?): Intent {
            return Intent(context, RecorderActivity::class.java).putExtra("code", code)
                .putExtra("orderType", orderType)
                .putExtra("lastTime", lastTime)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags and the title feature are set before super.onCreate and setContentView,
        // because window features must be requested before content is added.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recorder)
        hideNavigation()
        val code = intent.getStringExtra("code") ?: ""
        val orderType = intent.getStringExtra("orderType")
        val lastTime = intent.getStringExtra("lastTime")
        lastTime?.apply {
            findViewById<TextView>(R.id.tvTakeTime).text = "取货时间：" + this
        }
        // An empty code or a null or empty order type closes the screen before any request or
        // countdown starts; finish() does not return, so the setup lines below still run.
        if (code.isEmpty()) {
            ToastUtil.show("出现未知错误，请稍后再试")
            this@RecorderActivity.finish()
        }else if (orderType.isNullOrEmpty()){
            ToastUtil.show("出现未知错误，请稍后再试")
            this@RecorderActivity.finish()
        } else {
            // The countdown is not tied to the request, so the screen still closes after it even
            // if the request fails.
            requestOrderByCode(code, orderType)
            initCountDown()
        }
        findViewById<Layer>(R.id.layerBack).setOnClickListener { this@RecorderActivity.finish() }
        // Sizes are in raw pixels, so they do not scale with screen density or the user's font
        // setting.
        findViewById<TextView>(R.id.tvBack).setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        findViewById<TextView>(R.id.tvTakeTime).setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
        findViewById<TextView>(R.id.tv_tag1).setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
        findViewById<TextView>(R.id.tv_out).setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
        findViewById<TextView>(R.id.tv_tag2).setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
        findViewById<TextView>(R.id.tv_tag3).setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
        findViewById<TextView>(R.id.tvCount).setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)

    }

    override fun onWindowFocusChanged(hasWindow: Boolean) {
        super.onWindowFocusChanged(hasWindow)
    }

    /**
     * Uses sticky immersive mode and applies the flags again whenever the system reports the
     * fullscreen flag cleared, for example when a swipe brings the bars back and the visibility
     * becomes 0.
     */
    private fun hideNavigation() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
        decorView.setOnSystemUiVisibilityChangeListener {
            Log.e("TAG", "hideNavigation: ", )
            if (it and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                decorView.systemUiVisibility = uiOptions
            } }
    }

    /**
     * Stops the countdown and cancels whichever request last stored its Subscription, so neither
     * keeps driving this activity's views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownDisposable?.dispose()
        requestSubscription?.cancel()
    }
    /**
     * Posts the order identifiers to the shipment-log endpoint. On error code 0 it gives the
     * adapter a map from product_id to ProductInfo; with duplicate ids the last entry wins, and a
     * null or empty list leaves the adapter unchanged.
     */
    private fun  requestShipmentResult(orderId:String,orderType:String){
        val params = JSONObject().put("order_id", orderId)
            .put("order_type", orderType)
            .put("machine_id", Api.machineId)
            .put("shop_id", Api.shopId)
        HttpUtils.postWithObserver(
            "client/machine/order/get_all_chu_log",
            params.toString()
        )
            .map(object : GsonConvertForRx<BaseResponse<BaseItems<ProductInfo>>>() {})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :FlowableSubscriber<BaseResponse<BaseItems<ProductInfo>>>{
                override fun onComplete() {

                }

                override fun onSubscribe(s: Subscription) {
                    // Replaces the detail request's Subscription, whose response has already
                    // arrived by the time this runs, so onDestroy cancels this request instead.
                    requestSubscription = s
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<BaseItems<ProductInfo>>?) {
                    try {
                        if (t != null) {
                            if (t.error == 0) {
                                val result = t.data
                                    ?.items
                                    ?.takeIf { it.isNotEmpty() }
                                    ?.associate { it.product_id to it }
                                    ?: return
                                // The cast yields null if initDetail never installed a
                                // ProductAdapter, for example after a null detail, and the result
                                // is then dropped.
                                findViewById<RecyclerView>(R.id.rvList)
                                    .adapter
                                    .let { it as? ProductAdapter }
                                    ?.setResult(result)
                            }
                        }
                    } catch (e: Exception) {
                        // Failures while building the map or updating the adapter are only logged;
                        // no toast is shown.
                        e.printStackTrace()
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    // A ServerErrorException shows the server's own message; any other throwable
                    // shows a generic retry message.
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.let { ToastUtil.show(it) }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }
            })
    }
    /**
     * On success it fills the list and then asks for the shipment log. On a non-zero error code or
     * a null body it shows the server message if there is one and closes the screen.
     */
    private fun requestOrderByCode(code: String, orderType: String) {
        val params = JSONObject().put("order_id", code)
            .put("order_type", orderType)
            .put("machine_id", Api.machineId)
            .put("shop_id", Api.shopId)
        Log.e("TAG",params.toString())
        HttpUtils.postWithObserver(
            "client/machine/order/detail",
            params.toString()
        )
            .map(object : GsonConvertForRx<BaseResponse<Data_Orederdetail>>() {})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<Data_Orederdetail>> {
                override fun onComplete() {

                }

                override fun onSubscribe(s: Subscription) {
                    requestSubscription = s
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<Data_Orederdetail>?) {
                    if (t == null || t.error != 0) {
                        t?.message?.takeIf { it.isNotEmpty() }?.apply { ToastUtil.show(this) }
                        this@RecorderActivity.finish()
                    } else {
                        // initDetail must run first, because it installs the ProductAdapter that
                        // requestShipmentResult's callback looks up on the RecyclerView.
                        initDetail(t.data.detail)
                        requestShipmentResult(code, orderType)
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    // Failures are also reported to Bugly; unlike an error code in the body, a
                    // failed request leaves the screen open until the countdown ends.
                    t?.let { CrashReport.postCatchedException(it) }
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.let { ToastUtil.show(it) }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }
            })


    }


    /**
     * Set in onSubscribe and disposed in onDestroy.
     */
    private var countDownDisposable: Disposable? = null
    /**
     * Shared by both requests; it holds whichever one subscribed last.
     */
    private var requestSubscription: Subscription? = null
    /**
     * take(241) keeps the first tick, which comes at once, so the values are 0 to 240, mapped to
     * 240 down to 0. The label reads 240s first and 0s about 240 seconds later, and then
     * onComplete closes the screen.
     */
    private fun initCountDown() {
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(241)
            .map { 240L - it }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onNext(t: Long) {
                    findViewById<TextView>(R.id.tvBack).text = "返回(${t}s)"
                }

                override fun onSubscribe(d: Disposable) {
                    countDownDisposable = d
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onComplete() {
                    this@RecorderActivity.finish()
                }
            })
    }

    /**
     * Fills a new adapter from the first entry of products only and shows the summed
     * product_number, so quantities 2 and 3 show 5. A null detail installs no adapter, while an
     * empty product list still installs an empty one.
     */
    private fun initDetail(detail: OrderdetailModel?) {
        detail?.apply {
            val adapter = ProductAdapter(this@RecorderActivity)
            this.products
                ?.takeIf { it.isNotEmpty() }
                ?.get(0)
                ?.let { it.product }
                ?.let {
                    var productNum = 0
                    adapter.addData(it)
                    for (i in it) {
                        productNum += i.product_number
                    }
                    findViewById<TextView>(R.id.tvCount).text = "共计：$productNum"+"件"
                }
            findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this@RecorderActivity)
            findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        }
    }
}
