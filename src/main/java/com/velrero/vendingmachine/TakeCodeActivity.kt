/*
 * A full-screen kiosk page where a user types a pickup code on an on-screen keypad and sends it to
 * the server. A valid code opens the order page and closes this one; a rejected code or a failed
 * request plays a failure sound. On start it also asks the server for the machine's last order
 * and, if that order has an id, shows a recorder button that carries the order as its view tag. A
 * 240-second countdown, shown on the back button, finishes the page at zero. Opening the update or
 * recorder screen stops the countdown, and returning from either restarts it.
 */
package com.velrero.vendingmachine

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import com.orhanobut.hawk.Hawk
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_Orederdetail
import com.velrero.vendingmachine.model.OrderInfo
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
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.reactivestreams.Subscription

class TakeCodeActivity : AppCompatActivity() {
    /**
     * Request codes checked in onActivityResult, so the countdown restarts only after returning
     * from the recorder or update screen.
     */
    private val REQUEST_CODE_RECORDE = 18
    private val REQUEST_CODE_UPDATE = 19
    /**
     * Handle of the running countdown. It is disposed before a new one starts, when another screen
     * is opened, and in onDestroy.
     */
    private var countDownDisposable :Disposable?=null
    /**
     * One player is reused for every failure sound. The prepared listener set in onCreate starts
     * it once playSound's asynchronous prepare finishes.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Only the pickup-code request stores its subscription here, and each new request overwrites
     * it, so onDestroy cancels just the latest one.
     */
    private var orderSubscription: Subscription? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and the no-title feature are applied before the content view is set,
        // because window features cannot be requested after that.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // The start call is wrapped so that a player-state failure is reported through CrashReport
        // instead of being thrown from the callback.
        mediaPlayer.setOnPreparedListener(object :MediaPlayer.OnPreparedListener{
            override fun onPrepared(mp: MediaPlayer?) {
                try {
                    mediaPlayer.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    CrashReport.postCatchedException(e)
                }
            }
        })
        setContentView(R.layout.activity_take_code)
        hideNavigation()
        this.findViewById<Layer>(R.id.layerBack).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        val groupUpdate: Group = this.findViewById(R.id.groupUpdate)
        groupUpdate.visibility = View.VISIBLE
        initCountDown()
        // The locally stored preCode only sets the recorder button's first visibility. A non-null
        // last-order response from requestLastOrder later overrides it.
        val preCode: String? = Hawk.get("preCode")
        findViewById<TextView>(R.id.tvRecorder).visibility = if (preCode.isNullOrEmpty()) View.GONE else View.VISIBLE
        this.findViewById<TextView>(R.id.tvTake).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val etCode: TextView = findViewById(R.id.etCode)
                val code = etCode.text.toString()
                // An empty code only shows a toast. Any non-empty text is sent exactly as entered.
                if (code.isEmpty()) {
                    ToastUtil.show("请输入取件码")
                } else {
                    requestOrderByCode(code)
                }
            }
        })
        this.findViewById<Layer>(R.id.layerUpdate).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // While the update screen is open, the back label loses its seconds and the
                // countdown stops until onActivityResult starts a new one.
                startActivityForResult(Intent(this@TakeCodeActivity,UpdateActivity::class.java),REQUEST_CODE_UPDATE)
                findViewById<TextView>(R.id.tvBack).text = "返回"
                countDownDisposable?.dispose()
            }
        })
        this.findViewById<TextView>(R.id.tvRecorder).setOnClickListener {
            // The tag is set only when requestLastOrder gets data. Until then the cast gives null
            // and the click does nothing.
            val tag = it.tag
            val order = tag as? OrderInfo
            val orderId = order?.order_id
            if (!orderId.isNullOrEmpty()) {
                val orderType = order?.order_type
                // Both the order id and the order type must be non-empty before the recorder
                // screen is opened.
                if (orderType.isNullOrEmpty()) {
                    return@setOnClickListener
                }
                // The order is non-null here because its id was non-empty.
                startActivityForResult(RecorderActivity.buildIntent(this@TakeCodeActivity,order!!.order_id,order!!.order_type,order!!.last_time),REQUEST_CODE_RECORDE)
                findViewById<TextView>(R.id.tvBack).text = "返回"
                countDownDisposable?.dispose()
            }
        }
        // On-screen keypad: digits append, delete removes the last char, reset clears
        val listener = View.OnClickListener {
            when (it.id) {
                // The Flow helper never gets this listener from the loop below, and a click from
                // it would be ignored here anyway.
                R.id.flow -> return@OnClickListener
                R.id.tv_reset -> {
                    val etCode: TextView = findViewById(R.id.etCode)
                    etCode.text = ""
                }
                R.id.tv_delete -> {
                    val etCode: TextView = findViewById(R.id.etCode)
                    var src = etCode.text.toString()
                    // Delete on an empty code leaves it empty. For example, "1234" becomes "123".
                    if (src.length > 0) {
                        src = src.substring(0, src.length - 1)
                    }
                    etCode.text = src
                }
                else -> {
                    val etCode: TextView = findViewById(R.id.etCode)
                    // Any other keypad child acts as a key and appends its label. For example,
                    // "12" plus key "3" gives "123".
                    etCode.text = "${etCode.text}${(it as TextView).text}"
                }
            }
        }
        val keyBoard: ConstraintLayout = findViewById(R.id.keyBoard)
        // Only children with a positive id get the listener, and Flow helpers are skipped. Text
        // children are also given a fixed size in raw pixels, with no density scaling.
        for (childIndex in 0 until keyBoard.childCount) {
            val child = keyBoard.getChildAt(childIndex)
            if (child.id > 0) {
                if (child !is Flow) {
                    child.setOnClickListener(listener)
                }
                if (child is TextView) {
                    child.setTextSize(TypedValue.COMPLEX_UNIT_PX,42f)
                }
            }
        }
        requestLastOrder()
        findViewById<TextView>(R.id.tvBack).setTextSize(TypedValue.COMPLEX_UNIT_PX,28f)
        findViewById<TextView>(R.id.tvUpdate).setTextSize(TypedValue.COMPLEX_UNIT_PX,28f)
        findViewById<TextView>(R.id.tv_tag_1).setTextSize(TypedValue.COMPLEX_UNIT_PX,73f)
        findViewById<TextView>(R.id.tvTakeText).setTextSize(TypedValue.COMPLEX_UNIT_PX,56f)
        findViewById<TextView>(R.id.etCode).setTextSize(TypedValue.COMPLEX_UNIT_PX,56f)
        findViewById<TextView>(R.id.tv_tag_2).setTextSize(TypedValue.COMPLEX_UNIT_PX,40f)
    }

    /**
     * Posts the machine and shop ids as JSON, parses the reply into BaseResponse<OrderInfo> on the
     * io thread, and handles it on the main thread. The subscription is not kept, so onDestroy
     * does not cancel it.
     */
    private fun requestLastOrder() {
        HttpUtils.postWithObserver(
            "client/machine/index/get_last_order", JSONObject()
                .put("machine_id", Api.machineId)
                .put("shop_id", Api.shopId).toString()
        )
            .map(object : GsonConvertForRx<BaseResponse<OrderInfo>>() {

            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<OrderInfo>> {
                override fun onSubscribe(s: Subscription) {
                    // Unbounded demand, so the single converted response is delivered without
                    // further requests.
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<OrderInfo>?) {
                    // With null data the recorder button keeps the visibility it got from preCode.
                    if(t?.data != null){
                        val data = t.data
                        val tvRecorder = findViewById<TextView>(R.id.tvRecorder)
                        tvRecorder.visibility = if (data.order_id.isNullOrEmpty()) View.GONE else View.VISIBLE
                        tvRecorder.tag = data
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    t?.let {
                        CrashReport.postCatchedException(it)
                    }
                    // Server-side errors show the server's message if it has one. Any other
                    // failure shows a generic network-error toast.
                    if(t is GsonConvertForRx.ServerErrorException){
                        val message = t.message
                        if(message != null){
                            ToastUtil.show(message)
                        }
                    }else{
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. The listener reapplies the
     * flags whenever the system clears the fullscreen bit.
     */
    private fun hideNavigation() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
        decorView.setOnSystemUiVisibilityChangeListener {
            Log.e("TAG", "hideNavigation: ")
            // The infix and binds tighter than ==, so this tests (visibility and FULLSCREEN) == 0,
            // which means the bars were shown again.
            if (it and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                decorView.systemUiVisibility = uiOptions
            }
        }
    }

    /**
     * Reapplies the same flags on every focus change, since dialogs or other windows can bring the
     * bars back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
    }
    /**
     * The countdown restarts after both screens regardless of resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_CODE_RECORDE || requestCode == REQUEST_CODE_UPDATE){
            initCountDown()
        }
    }
    /**
     * Sends the code with the machine and shop ids, and parses the reply into
     * BaseResponse<Data_Orederdetail>. A reply with error 0 leads to the order page; anything else
     * plays the failure sound.
     */
    private fun requestOrderByCode(code: String) {
        HttpUtils.postWithObserver(
            "client/machine/order/get_code_detail", JSONObject()
                .put("code", code)
                .put("machine_id", Api.machineId)
                .put("shop_id", Api.shopId).toString()
        )
            .map(object : GsonConvertForRx<BaseResponse<Data_Orederdetail>>() {

            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<Data_Orederdetail>> {
                override fun onSubscribe(s: Subscription) {
                    // Kept so that onDestroy can cancel the request and a late reply cannot start
                    // OrderActivity after this page is gone.
                    orderSubscription = s
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<Data_Orederdetail>?) {
                    // A null response or a non-zero error code both count as failure here.
                    if (t?.error==0) {
                        // The order page is started with the same code, and this page then
                        // finishes, which ends its countdown through onDestroy.
                        startActivity(OrderActivity.buildCodeIntent(this@TakeCodeActivity, code))
                        t.message?.let { ToastUtil.show(it) }
                        this@TakeCodeActivity.finish()
                    } else {
                        playSound()
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    t?.let {
                        CrashReport.postCatchedException(it)
                    }
                    // The sound plays for every request error, before the toast.
                    playSound()
                    if(t is GsonConvertForRx.ServerErrorException){
                        val message = t.message
                        if(message != null){
                            ToastUtil.show(message)
                        }
                    }else{
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }

                override fun onComplete() {
                }
            })
    }

    private fun playSound() {
        try {
            // Reset returns the reused player to idle so that a new data source can be set on each
            // call. The use block closes the asset descriptor once the source is set.
            mediaPlayer.reset();
            assets.openFd("fail.mp3").use { mediaPlayer.setDataSource(it) };
            // Returns at once; playback begins in the prepared listener.
            mediaPlayer.prepareAsync();
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it cannot call finish or update views after destruction.
        countDownDisposable?.dispose()
        orderSubscription?.cancel()
        try {
            mediaPlayer.pause()
        }catch (e:Exception){
            CrashReport.postCatchedException(e)
            e.printStackTrace()
        } finally {
            // Release runs in finally, so the player is freed even if pause throws.
            mediaPlayer.release()
        }
    }
    // Counts down from 240 seconds and closes the page when it reaches zero
    private fun initCountDown(){
        // Disposes any earlier countdown so that two timers never update the label or finish the
        // page together.
        countDownDisposable?.dispose()
        // interval(0,1) emits 0 at once and then one value every second. take(241) keeps 0 through
        // 240, which map to 240 through 0, so the label runs from 240s down to 0s before
        // onComplete.
        Observable.interval(0,1, TimeUnit.SECONDS).take(241).map(object :Function<Long,Long>{
            override fun apply(t: Long): Long {
                return 240 - t
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :Observer<Long>{
            override fun onComplete() {
               finish()
            }

            override fun onSubscribe(d: Disposable) {
                countDownDisposable = d
            }

            override fun onNext(t: Long) {
                findViewById<TextView>(R.id.tvBack).text = "返回(${t}s)"
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }

        })
    }
}
