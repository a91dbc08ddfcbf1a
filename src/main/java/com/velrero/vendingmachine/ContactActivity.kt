/*
 * Shows a full-screen contact page that closes itself after a 240-second countdown shown on the
 * back label. onCreate sets up the window, starts the countdown, sends one contact request and
 * sets fixed text sizes. The request's result fills tvContact and loads the image from data.ke_qr
 * into ivWeChatQrCode. The countdown's Disposable is kept in a field so onDestroy can stop it.
 * Immersive mode is applied in hideNavigation, then reapplied by its listener and on every focus
 * change.
 */
package com.velrero.vendingmachine

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.helper.widget.Layer
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.ContactInfo
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.loadImage
import io.reactivex.FlowableSubscriber
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.reactivestreams.Subscription
import java.util.concurrent.TimeUnit

class ContactActivity : AppCompatActivity() {
    /**
     * Set in the countdown's onSubscribe and disposed in onDestroy, so the timer cannot call
     * finish or touch views after the activity is gone.
     */
    private var countDownDisposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and the no-title feature must be set before setContentView; requesting a
        // feature after content is added throws.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        findViewById<CardView>(R.id.cvBack).setOnClickListener { finish() }
        initCountDown()
        findViewById<Layer>(R.id.layerBack).setOnClickListener { finish() }
        requestContact()
        hideNavigation()
        // COMPLEX_UNIT_PX gives raw pixel sizes, so these texts do not scale with screen density
        // or the user's font size setting.
        findViewById<TextView>(R.id.tvBack).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            28f
        )
        findViewById<TextView>(R.id.tag_1).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            75f
        )
        findViewById<TextView>(R.id.tvContact).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            75f
        )
        findViewById<TextView>(R.id.tvBackText).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            60f
        )
        findViewById<TextView>(R.id.tag3).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            48f
        )
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, with the layout flags keeping
     * content laid out as if the bars were absent.
     */
    private fun hideNavigation() {
        window.decorView.apply {
            val uiOption =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            systemUiVisibility = uiOption
            // If the system clears the fullscreen bit, for example when the bars are shown again,
            // the same flags are reapplied at once.
            setOnSystemUiVisibilityChangeListener { visibility ->
                Log.e("TAG", "hideNavigation: ")
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    systemUiVisibility = uiOption

                }
            }
        }
    }

    /**
     * Runs on every focus change, whether gained or lost, because other windows such as dialogs
     * can reset the decor view's UI flags.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        window.decorView.apply {
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownDisposable?.dispose()
    }

    /**
     * interval emits 0, 1, 2 and so on, with the first value at once; take(241) keeps 0 to 240,
     * and the map turns them into 240 down to 0.
     */
    private fun initCountDown() {
        // observeOn moves emissions to the main thread, so onNext can write to the TextView.
        Observable.interval(0, 1, TimeUnit.SECONDS).take(241).map { 240 - it }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                // Fires right after the value 0 is shown, about 240 seconds after subscribing, and
                // closes the screen.
                override fun onComplete() {
                    finish()
                }

                // Receives the handle before the first value, so onDestroy can cancel it at any
                // point.
                override fun onSubscribe(d: Disposable) {
                    countDownDisposable = d
                }

                override fun onNext(t: Long) {
                    findViewById<TextView>(R.id.tvBack).text = "返回(${t}s)"
                }

                // An error only prints the stack trace; the label stops updating and the screen
                // does not close by itself.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }
            })
    }

    /**
     * Posts a JSON body with shop_id and machine_id from Api to the contact path and converts the
     * reply into BaseResponse of ContactInfo.
     */
    private fun requestContact() {
        HttpUtils.postWithObserver(
            "client/machine/index/kefu",
            JSONObject().put("shop_id", Api.shopId).put("machine_id", Api.machineId).toString()
        ).map(object : GsonConvertForRx<BaseResponse<ContactInfo>>() {})
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<ContactInfo>> {
                override fun onComplete() {
                }

                override fun onSubscribe(s: Subscription) {
                    // A Flowable sends nothing until demand is requested; Long.MAX_VALUE asks for
                    // all items with no backpressure limit.
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<ContactInfo>?) {
                    // A null response is ignored and leaves the views as they are.
                    if (t != null) {
                        findViewById<TextView>(R.id.tvContact).text = t.data.kefu
                        loadImage(findViewById(R.id.ivWeChatQrCode), t.data.ke_qr)
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    // A ServerErrorException shows its own message, and nothing if that message is
                    // null; any other error shows a fixed network error toast.
                    when (t) {
                        is GsonConvertForRx.ServerErrorException -> {
                            if (t.message != null) {
                                ToastUtil.show(t.message!!)
                            }
                        }
                        else -> {
                            ToastUtil.show("网络出错，请稍后再试")
                        }
                    }
                }
            })
    }
}
