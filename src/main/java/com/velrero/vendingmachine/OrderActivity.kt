/*
 * Shows one vending order, by order id or by pickup code, and drives its dispensing. It loads the
 * order, shows its products, then asks the server for the next dispensing step. That step either
 * ends the order or is passed to ShipmentUtil for slot selection. Hardware callbacks come back
 * through listeners that hold this activity, and they can start further steps or correct logs.
 * Every change of page state goes through changeState. A success or failure state fetches the
 * per-product results and starts a countdown that closes the page.
 */
package com.velrero.vendingmachine

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrero.vendingmachine.adapter.ProductAdapter
import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.ContactInfo
import com.velrero.vendingmachine.model.Data_Orederdetail
import com.velrero.vendingmachine.model.LogData
import com.velrero.vendingmachine.model.OrderdetailModel
import com.velrero.vendingmachine.model.ProductInfo
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.ShipmentUtil
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.dp2px
import com.velrero.vendingmachine.utils.loadImage
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.FlowableSubscriber
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.reactivestreams.Subscription

/**
 * Owns the order id, pickup code, page state, media player and main-thread handler that the
 * shipment listeners and tasks reach through the instance passed to them.
 */
class OrderActivity : AppCompatActivity(){
    /**
     * Each view property is a getter that calls findViewById on every access, so it only resolves
     * after setContentView has run in onCreate.
     */
    private val tvBack: TextView get() = findViewById(R.id.tvBack)
    private val tvContact: TextView get() = findViewById(R.id.tvContact)
    private val ivWeChatQrCode: android.widget.ImageView get() = findViewById(R.id.ivWeChatQrCode)
    private val vTag: View get() = findViewById(R.id.vTag)
    private val tvCancel: View get() = findViewById(R.id.tvCancel)
    private val tipDialog: View get() = findViewById(R.id.tipDialog)
    private val tvConfirm: View get() = findViewById(R.id.tvConfirm)
    private val tv_tag1: TextView get() = findViewById(R.id.tv_tag1)
    private val tv_out: TextView get() = findViewById(R.id.tv_out)
    private val tv_tag2: TextView get() = findViewById(R.id.tv_tag2)
    private val tv_tag3: TextView get() = findViewById(R.id.tv_tag3)
    private val tag1: TextView get() = findViewById(R.id.tag1)
    private val tvTip: TextView get() = findViewById(R.id.tvTip)
    private val tvTip2: TextView get() = findViewById(R.id.tvTip2)
    private val tvTip3: TextView get() = findViewById(R.id.tvTip3)
    private val tvCount: TextView get() = findViewById(R.id.tvCount)
    private val rvList: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvList)
    private val ivStatus: android.widget.ImageView get() = findViewById(R.id.ivStatus)
    private val contact: View get() = findViewById(R.id.contact)
    /**
     * Holds the running countdown so that initFinishCountDown can cancel it before starting a new
     * one, and so onDestroy can stop it.
     */
    internal var countDownDisposable: Disposable?=null //计时器返回
    private var finishDisposable: Disposable?=null//计时器完成界面

    /**
     * Sent as order_id by every request after the first; the pickup-code flow fills it from the
     * order detail response.
     */
    internal var orderId:String?=null
    /**
     * Non-empty only when the page was opened with buildCodeIntent. It picks the pickup-code
     * request in onCreate and the staff variant of the completion sound.
     */
    internal var takeCode:String?=null
    //voice
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Starts as PAGE_STATE_PAY. The back button reads it to decide whether to confirm before
     * leaving.
     */
    internal var currentState:Int = PAGE_STATE_PAY
    private var code = "wxpay"
    /**
     * The fullscreen flag and the no-title feature are requested before super.onCreate and
     * setContentView, because window features must be set before the content is installed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        hideNavigation()
        // A missing extra becomes an empty string, so the checks below treat absent and blank the
        // same way.
        orderId = intent.getStringExtra("order_id")?:""
        takeCode = intent.getStringExtra("code")?:""
        // With neither key the page cannot load anything and closes. Otherwise the order id wins
        // when both are present.
        if(orderId.isNullOrEmpty()&&takeCode.isNullOrEmpty()){
            ToastUtil.show("订单错误，请重试")
            finish()
        }else{
            when{
                !orderId.isNullOrEmpty()->requestOrder()
                !takeCode.isNullOrEmpty()->requestOrderByCode()
                else->{}
            }
            requestContact()
        }
        // initView installs the prepared listener that starts audio. Network results are delivered
        // later on the main thread, so the listener is in place before any playSound call.
        initView()
        // ShipmentUtil keeps these callbacks beyond this call, and each listener is handed this
        // activity so it can call back into it.
        ShipmentUtil.shipmentResultListener = ShipmentResultListener(this)
        ShipmentUtil.onEventPrint = {
            printText(it, Color.RED)
        }
        ShipmentUtil.onEventLog = {
            printText(it, Color.BLUE)
        }
        ShipmentUtil.onSelectSlot = SelectSlotListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timers and clearing the handler stops countdown ticks and delayed
        // shipment tasks from reaching a destroyed activity.
        countDownDisposable?.dispose()
        finishDisposable?.dispose()
        handler.removeCallbacksAndMessages(null)
        mediaPlayer.stop()
        mediaPlayer.release()
    }

    companion object {
        /**
         * These values are only compared with each other. PAGE_STATE_PAY has no branch in
         * changeState.
         */
        const val PAGE_STATE_PAY = 18
        const val PAGE_STATE_SHIPMENT = 19
        const val PAGE_STATE_SUCCESS = 20
        const val PAGE_STATE_FAIL = 21
        const val PAGE_STATE_TAKE_FAIL = 22

        /**
         * The extra key must match the one read in onCreate. This intent opens the page for a paid
         * order.
         */
        fun buildIntent(context: Context, orderId: String): Intent {
            val intent = Intent(context,OrderActivity::class.java)
            intent.putExtra("order_id",orderId)
            return intent
        }

        /**
         * Puts the pickup code under the "code" extra. onCreate then loads the order with
         * requestOrderByCode.
         */
        fun buildCodeIntent(context: Context,code:String):Intent{
            val intent = Intent(context,OrderActivity::class.java)
            intent.putExtra("code",code)
            return intent
        }
    }

    /**
     * The player is reset so it can take a new data source even while a sound is playing.
     * prepareAsync returns at once, and playback starts in the prepared listener. The descriptor
     * is closed in finally whether or not preparation began.
     */
    private  fun playSound(des: AssetFileDescriptor) {
        try {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(des)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            printError(e)
        } finally {
            des.close()
        }
    }


    private fun initFinishCountDown() {
        countDownDisposable?.dispose()
        // The interval emits immediately and then once per second. take(241) ends it after 241
        // values, about 240 seconds, and onComplete then finishes the activity.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(240+1)
            .map(CountDownFrom240)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // The handle is kept so a later call or onDestroy can cancel this countdown.
                    countDownDisposable = d
                }

                override fun onNext(l: Long) {
                    // The mapped value is shown directly in the back button with the "s返回" suffix.
                    tvBack.text = "${l}s返回"
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()

                }

                override fun onComplete() {
                    finish()
                }
            })
    }

    private fun requestContact() {
        val params = JSONObject()
            .put("shop_id", Api.shopId)
            .put("machine_id", Api.machineId)
            .toString()
        // Loads the shop's service contact text and QR image, which are shown in the contact area
        // that failure states make visible.
        HttpUtils.postWithObserver("client/machine/index/kefu", params)
            .map(ContactConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<ContactInfo>> {
                override fun onSubscribe(s: Subscription) {
                    // Requests unbounded demand so the single response is delivered as soon as it
                    // arrives. The other request subscribers in this class do the same.
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<ContactInfo>?) {
                    t?.run{
                        tvContact.text = data.kefu
                        loadImage(ivWeChatQrCode,data.ke_qr)
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    // A server-side error shows the server's own message. Any other failure shows
                    // a generic network message.
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.apply {
                            ToastUtil.show(this)
                        }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }

                override fun onComplete() {
                }
            })
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun hideNavigation() {
        val decorView = window.decorView
        // Hide-navigation, fullscreen and sticky-immersive together keep the bars hidden, and a
        // swipe shows them only briefly. The same bits are handed to the visibility listener so it
        // can reapply them.
        val option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = option
        decorView.setOnSystemUiVisibilityChangeListener(HideNavigationListener(decorView, option))
        // vTag receives a touch listener that handles its touches.
        vTag.setOnTouchListener(ConsumeTouchListener)
    }
    private  fun initView(){

        // While dispensing, leaving needs confirmation through tipDialog. In every other state
        // back closes the page at once.
        tvBack.setOnClickListener {
            if(currentState==PAGE_STATE_SHIPMENT){
                showBackTip()
            }else{
                finish()
            }
        }
        tvCancel.setOnClickListener {
            tipDialog.visibility = View.GONE
        }
        // Confirming closes the dialog and then the page, even while dispensing is running.
        tvConfirm.setOnClickListener {
            tipDialog.visibility = View.GONE
            finish()
        }
        mediaPlayer.setOnPreparedListener{
            mediaPlayer.start()
        }


        //字体
        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX,28f)
        tv_tag1.setTextSize(TypedValue.COMPLEX_UNIT_PX,36f)
        tv_out.setTextSize(TypedValue.COMPLEX_UNIT_PX,36f)
        tv_tag2.setTextSize(TypedValue.COMPLEX_UNIT_PX,36f)
        tv_tag3.setTextSize(TypedValue.COMPLEX_UNIT_PX,36f)
        tag1.setTextSize(TypedValue.COMPLEX_UNIT_PX,48f)
        tvTip.setTextSize(TypedValue.COMPLEX_UNIT_PX,49f)
        tvTip2.setTextSize(TypedValue.COMPLEX_UNIT_PX,49f)
        tvTip3.setTextSize(TypedValue.COMPLEX_UNIT_PX,36f)
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,49f)
        tvContact.setTextSize(TypedValue.COMPLEX_UNIT_PX,58f)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    private fun showBackTip(){
        tipDialog.visibility = View.VISIBLE
    }


    private fun requestOrderByCode(){
        val body = JSONObject()
            .put("code", takeCode)
            .put("machine_id", Api.machineId)
            .put("shop_id", Api.shopId)
            .toString()
        // Looks up the order behind a pickup code. Failure here moves the page to
        // PAGE_STATE_TAKE_FAIL, not PAGE_STATE_FAIL.
        HttpUtils.postWithObserver("client/machine/order/get_code_detail",body)
            .map(OrderDetailConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<Data_Orederdetail>> {
                override fun onSubscribe(s: Subscription) {
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<Data_Orederdetail>?) {
                    // Only a response with error 0 is used. Any other response is ignored, leaving
                    // the page in its current state.
                    if(t!=null&&t.error==0){
                        initDetail(t.data.detail)
                        // orderId must be set before requestShipmentLog, because that request and
                        // all later ones send it.
                        orderId = t.data.detail?.order_id
                        changeState(PAGE_STATE_SHIPMENT)
                        //申领出货
                        requestShipmentLog()
                        mediaPlayer.apply {
                            val fileDes = assets.openFd("chuhuo_staff.mp3")
                            playSound(fileDes)
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    // Switching to TAKE_FAIL shows the check-your-code message, plays the fail
                    // sound, and starts the result fetch and the closing countdown.
                    changeState(PAGE_STATE_TAKE_FAIL)
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.apply {
                            ToastUtil.show(this)
                        }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                    printError(t)
                }

                override fun onComplete() {
                }
            })
    }


    private  fun requestOrder(){
        val body = JSONObject()
            .put("order_id", orderId)
            .put("machine_id", Api.machineId)
            .put("shop_id", Api.shopId)
            .toString()
        // Loads a paid order by id. Unlike the pickup-code path, onNext does not check the error
        // field before using the data.
        HttpUtils.postWithObserver("client/machine/order/detail",body)
            .map(OrderDetailConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<Data_Orederdetail>> {
                override fun onSubscribe(s: Subscription) {
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<Data_Orederdetail>?) {
                    t?.run {
                        initDetail(data.detail)
                        changeState(PAGE_STATE_SHIPMENT)

                        val fileDes = assets.openFd("chuhuo.mp3")
                        playSound(fileDes)
                        //申领出货
                        requestShipmentLog()
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.apply {
                            ToastUtil.show(this)
                        }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }

                override fun onComplete() {
                }
            })
    }

    //申领出货
    internal fun requestShipmentLog(){
        val body = JSONObject()
            .put("order_id",orderId)
            .put("machine_id",Api.machineId)
            .put("shop_id",Api.shopId)
            .toString()
        HttpUtils.postWithObserver("client/machine/order/get_start_chu",body)
            .map(ShipmentLogConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<LogData>> {
                override fun onSubscribe(s: Subscription) {
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<LogData>?) {
                    try {
                        // Traces the response before it is interpreted; values are read
                        // null-safely so tracing itself cannot throw.
                        printText("正在出货：${t?.error},商品数据：${t?.data?.log}，isEnd：${t?.data?.is_end}",Color.GREEN)
                        if(t!=null&&t.error==0){
                            if(t.data.is_end=="1"){
                                //完成
                                changeState(PAGE_STATE_SUCCESS)
                                // Pickup-code orders get the staff completion prompt and paid
                                // orders get the customer one.
                                if(takeCode.isNullOrEmpty()){
                                    val fileDes = assets.openFd("complete.mp3")
                                    playSound(fileDes)
                                }else{
                                    val fileDes = assets.openFd("complete_staff.mp3")
                                    playSound(fileDes)
                                }
                                printText("出货结束")
                            }else  if(t.data.is_end=="2") {
                                changeState(PAGE_STATE_FAIL)
                                printText("出货失败")
                            }else{
                                val log = t.data.log
                                when{
                                    log==null->{
                                        changeState(PAGE_STATE_FAIL)
                                    }
                                    else->{
                                        printText("开始选货,$log")
                                        //调起硬件选货
                                        doSelectSlot(log)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        changeState(PAGE_STATE_FAIL)
                        CrashReport.postCatchedException(e)
                        e.printStackTrace()
                        printText("申请出货出错",Color.GREEN)
                        printError(e)
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.apply {
                            ToastUtil.show(this)
                        }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                    printText("出货出错了", Color.GREEN)
                    // A failed step request is treated as a failed shipment, which also triggers
                    // the result fetch and countdown.
                    changeState(PAGE_STATE_FAIL)
                    printError(t)
                }

                override fun onComplete() { }
            })
    }

    //申请出货结果
    private fun requestShipmentResult(){

        val body = JSONObject()
            .put("order_id",orderId)
            .put("machine_id",Api.machineId)
            .put("shop_id",Api.shopId)
            .toString()
        HttpUtils.postWithObserver("client/machine/order/get_all_chu_log",body)
            .map(ShipmentResultConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<BaseItems<ProductInfo>>> {
                override fun onSubscribe(s: Subscription) {
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<BaseItems<ProductInfo>>?) {
                    try {
                        // An error code, null data or an empty item list leaves the list
                        // unchanged.
                        if(t!=null&&t.error==0&&t.data?.items?.isNotEmpty()==true){
                            t.data?.items?.apply {
                                // Results are keyed by product_id. If two items share an id, the
                                // later one replaces the earlier.
                                val resultMap:HashMap<String,ProductInfo> = hashMapOf()
                                for (item in this){
                                    resultMap[item.product_id] = item
                                }
                                (rvList.adapter as? ProductAdapter)?.apply {
                                    setResult(resultMap)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        printText("出货结果",Color.GREEN)
                        printError(e)
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.apply {
                            ToastUtil.show(this)
                        }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                    printText("出货出错了", Color.GREEN)
                    printError(t)
                }

                override fun onComplete() { }
            })
    }
    /**
     * Runs on the main looper, so posted shipment tasks touch the views on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    internal fun doShipment(log: LogData.LogBean,timeDelay:Long){
        // Clears everything pending on this handler first, so only the newest shipment task runs.
        // Calling again before the delay ends replaces the earlier task.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(RequestShipmentTask(log), timeDelay)
    }

    private fun doSelectSlot(log:LogData.LogBean){
        ShipmentUtil.requestSelectSlot(log)
    }

    //修改出错日志
    internal fun modifyLog(logId:String,isSuccess:Boolean){
        printText("修改记录：{logId:$logId,isSuccess:$isSuccess}")
        val body = JSONObject()
            .put("order_id",orderId)
            .put("machine_id",Api.machineId)
            .put("shop_id",Api.shopId)
            .put("log_id",logId)
            .put("status",if(isSuccess)"1" else  "2")
            .toString()
        HttpUtils.postWithObserver("client/machine/order/change_chuhuo_log",body)
            .map(OrderDetailConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ModifyLogSubscriber(this))
    }

    /**
     * A null detail leaves the list without an adapter.
     */
    private  fun initDetail(detail: OrderdetailModel?){
        if(detail==null){
            return
        }
        val adapter = ProductAdapter(this)
        var count = 0
        // Only the first entry of products is shown and counted. For example, product_number
        // values of 2 and 3 give "共计：5件". With null or empty products the adapter stays empty and
        // the count text is not changed.
        detail.products?.takeIf{it.isNotEmpty()}?.apply{
            adapter.addData(get(0).product)
            get(0).product.forEach { count += it.product_number }
            tvCount.text = "共计：${count}件"
        }
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter
    }

    /**
     * Sets the status icon, tip text and colour, and visibility for the new state. SHIPMENT and
     * SUCCESS share the success icon and differ only in text. Both failure states hide the extra
     * tips, show the contact area and play the fail sound.
     */
    internal fun changeState(newState:Int){
        printText("界面状态改变：$newState", Color.GREEN)
        currentState = newState
        when(currentState){
            PAGE_STATE_SHIPMENT,PAGE_STATE_SUCCESS->{
                ivStatus.setImageResource(R.mipmap.icon_shipment_success)
                tvTip.text = if(currentState==PAGE_STATE_SHIPMENT) "正在出货" else "出货完成"
                tvTip.setTextColor(Color.parseColor("#EFD052"))

                tvTip2.visibility = View.VISIBLE
            }

            PAGE_STATE_FAIL,PAGE_STATE_TAKE_FAIL->{
                tvTip2.visibility = View.GONE
                tvTip3.visibility = View.GONE
                ivStatus.setImageResource(R.mipmap.icon_shipment_fail)
                tvTip.text = if(currentState==PAGE_STATE_FAIL) "出货失败，请联系客服" else "出货失败，请核对取货码是否正确"
                tvTip.setTextColor(Color.parseColor("#FF1C1C"))
                contact.visibility = View.VISIBLE
                val fileDes = assets.openFd("print_fail.mp3")
                playSound(fileDes)
            }
        }
        // SUCCESS, FAIL and TAKE_FAIL each fetch results and restart the countdown. Reaching one
        // of them twice restarts the timer at its start.
        if(arrayOf(PAGE_STATE_FAIL,PAGE_STATE_TAKE_FAIL,PAGE_STATE_SUCCESS).contains(currentState)){
            //发起检测，并且开始倒计时
            requestShipmentResult()
            initFinishCountDown()
        }
    }

    /**
     * Null is ignored, and any other throwable is reported to the crash service as a caught
     * exception.
     */
    internal fun printError(t: Throwable?){
        t?.run {
            CrashReport.postCatchedException(this)
        }
    }

    /**
     * Builds a 20sp dark-grey TextView that fills the width, with a 10dp top margin.
     */
    private fun getText():TextView{
        val text  = TextView(this)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,20f)
        text.setTextColor(Color.parseColor("#333333"))
        val params = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin=dp2px(10,text.context).toInt()
        text.layoutParams = params
        return text
    }
    /**
     * Color defaults to black when a caller gives only the text.
     */
    internal fun printText(text: String,color:Int = Color.BLACK){
    }
}
