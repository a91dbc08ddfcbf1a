/*
 * Runs the checkout page of a vending machine app: it shows the cart for the ShopDetail passed in
 * the intent and lets the user pick WeChat or Alipay. A checkout tap posts the cart as an order,
 * clears the local cart, reveals the payment panel, starts a pay-status check and fetches a
 * payment QR image for the chosen method. All network calls run on the io scheduler and report on
 * the main thread, and their subscriptions are kept so onDestroy can cancel them. A countdown
 * started in each onResume and stopped in onPause closes the page when it runs out.
 */
package com.velrero.vendingmachine

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrero.vendingmachine.adapter.ShopCarListAdapter
import com.velrero.vendingmachine.litepal.ShopCarOperator
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_WaiMai_CreateOrder
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.model.ShopDetail
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.SaveCommodityUtils
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.Utils
import com.velrero.vendingmachine.utils.dp2px
import com.velrero.vendingmachine.utils.moneyFormat
import com.tencent.bugly.crashreport.CrashReport
import com.uuzuche.lib_zxing.activity.CodeUtils
import io.reactivex.FlowableSubscriber
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.reactivestreams.Subscription

class ConfirmOrderActivity : AppCompatActivity() {

    /**
     * Read from the intent in onCreate; while it is null, updateShopCar does nothing, so the list
     * and prices stay empty.
     */
    private var shopDetail: ShopDetail? = null
    /**
     * Passed to every getShopCarInfo call; the adapter is built with its own separate
     * OrderingPersonBean instance, not this one.
     */
    private val orderingPersonBean = OrderingPersonBean()

    /**
     * Created lazily on first use; onDestroy removes all of its pending callbacks and messages.
     */
    internal val handler: Handler by lazy(MainHandlerFactory)

    private val adapter: ShopCarListAdapter by lazy { ShopCarListAdapter(this, OrderingPersonBean()) }

    /**
     * Sent as the "code" field of the qr_pay request; the default matches vWeChat being selected
     * in initView, and the payment option listener switches it between "wxpay" and "alipay".
     */
    private var payCode: String = "wxpay"

    /**
     * Set in the countdown's onSubscribe and disposed in both onPause and onDestroy.
     */
    internal var countDownDisposable: Disposable? = null

    /**
     * Stays null until an order is created; once set, tapping a payment option fetches a new QR
     * code for this order.
     */
    internal var orderId: String? = null

    // the requests in flight, cancelled when the page closes
    private var createOrderSubscription: Subscription? = null
    private var payQrSubscription: Subscription? = null
    /**
     * Internal so code elsewhere in the module can store the pay-status subscription here;
     * onDestroy cancels whatever is stored.
     */
    internal var payStatusSubscription: Subscription? = null

    companion object {
        /**
         * The extra goes in as a Serializable under "shopDetail", the same key onCreate reads with
         * getSerializableExtra.
         */
        fun buildIntent(context: Context, shopDetail: ShopDetail): Intent {
            val intent = Intent(context, ConfirmOrderActivity::class.java)
            intent.putExtra("shopDetail", shopDetail)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag and the no-title feature are set before super.onCreate and
        // setContentView, because a window feature requested after the content is set makes
        // Android throw.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_order)
        hideNavigation()
        // A missing extra or one of another type gives null rather than a cast exception.
        shopDetail = intent.getSerializableExtra("shopDetail") as? ShopDetail
        initView()
        updateShopCar()
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and hands the same flags to
     * HideNavigationListener, which is notified whenever the system UI visibility changes.
     */
    private fun hideNavigation() {
        val decorView: View = window.decorView
        val uiFlags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiFlags
        decorView.setOnSystemUiVisibilityChangeListener(
                HideNavigationListener(decorView, uiFlags))
    }

    private fun initView() {

        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvList).adapter = adapter

        // Changes made through the adapter trigger a cart reload, so the list, total and discount
        // line are recomputed.
        adapter.setRefreshListener {
            updateShopCar()
        }

        findViewById<Group>(R.id.groupCar).visibility = View.GONE

        findViewById<Layer>(R.id.layerBottomBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ignores a tap that follows too soon after the previous one, so a double tap
                // cannot finish the page twice.
                if (Utils.isFastDoubleClick()) {
                    return
                }
                finish()
            }
        })

        // Setting a click listener makes the payment panel clickable, so taps on it are consumed
        // and do not reach the views beneath it.
        findViewById<View>(R.id.payment).setOnClickListener(NoOpClickListener)

        findViewById<Group>(R.id.groupBack).visibility = View.GONE

        // mutate() gives this view its own drawable, so the red tint does not spread to other
        // views that share the same background resource.
        findViewById<TextView>(R.id.tvRight).background.mutate().setTint(Color.parseColor("#FF1C1C"))
        findViewById<TextView>(R.id.tvRightText).setText(R.string.去结算)
        findViewById<TextView>(R.id.tvRight).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without this guard, a fast double tap would post the order twice.
                if (Utils.isFastDoubleClick()) {
                    return
                }
                createOrder()
            }
        })

        val weChatView = findViewById<View>(R.id.vWeChat)
        // Selected by default so the UI agrees with the initial payCode.
        weChatView.isSelected = true

        // Shared by both payment options: it re-anchors the cvDivider card under the tapped view,
        // records the matching payCode and updates both selected flags. Before an order exists
        // only the choice is kept, and showPayQrCode uses it later.
        val onClickListener = View.OnClickListener { view ->
            val cardView = findViewById<CardView>(R.id.cvDivider)
            val layoutParams = cardView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToBottom = view.id
            layoutParams.startToStart = view.id
            layoutParams.endToEnd = view.id
            cardView.layoutParams = layoutParams

            // Any view other than vWeChat maps to "alipay"; only vWeChat and vAli use this
            // listener.
            payCode = if (view.id == R.id.vWeChat) {
                "wxpay"
            } else {
                "alipay"
            }

            val vWeChat = findViewById<View>(R.id.vWeChat)
            vWeChat.isSelected = view.id == R.id.vWeChat
            val vAli = findViewById<View>(R.id.vAli)
            vAli.isSelected = view.id == R.id.vAli

            orderId?.let {
                // get fetch qr code
                requestPaymentQr(it, payCode)
            }
        }

        findViewById<View>(R.id.vWeChat).setOnClickListener(onClickListener)
        findViewById<View>(R.id.vAli).setOnClickListener(onClickListener)

        findViewById<View>(R.id.vClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<Group>(R.id.groupPrice).visibility = View.VISIBLE

        // Sizes given in COMPLEX_UNIT_PX are raw pixels, so they are not scaled by screen density
        // or font settings. tvPrice and tvPriceUnit2 exist under both bottom and payment, so each
        // is looked up through its parent.
        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvBack).setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        findViewById<TextView>(R.id.tvYouHui).setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        findViewById<TextView>(R.id.tvCar).setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvPrice).setTextSize(TypedValue.COMPLEX_UNIT_PX, 38f)
        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvPriceUnit2).setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        findViewById<TextView>(R.id.tvRightText).setTextSize(TypedValue.COMPLEX_UNIT_PX, 39f)


        findViewById<TextView>(R.id.tvScanTip).setTextSize(TypedValue.COMPLEX_UNIT_PX, 48f)
        findViewById<TextView>(R.id.tag_1).setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
        findViewById<View>(R.id.payment).findViewById<TextView>(R.id.tvPriceUnit2).setTextSize(TypedValue.COMPLEX_UNIT_PX, 38f)
        findViewById<View>(R.id.payment).findViewById<TextView>(R.id.tvPrice).setTextSize(TypedValue.COMPLEX_UNIT_PX, 58f)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Builds the products string, posts it together with the shop and machine ids to order/create
     * and, on success, hands the new order id to showPayQrCode.
     */
    private fun createOrder() {
        val products = formatCommodities()

        // A null result means the cart was empty, and formatCommodities has already shown a toast.
        if (products == null) {
            return
        }

        var jsonObject = JSONObject()
                .put("shop_id", Api.shopId)
                .put("pei_type", 3)
                .put("online_pay", 1)
                .put("products", products)
                .put("machine_id", Api.machineId)

        // subscribeOn moves the request off the main thread; observeOn brings the callbacks back
        // to it so they can touch views and show toasts.
        HttpUtils.postWithObserver("client/machine/order/create", jsonObject.toString())
                .map(CreateOrderConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : FlowableSubscriber<BaseResponse<Data_WaiMai_CreateOrder>> {
                    override fun onSubscribe(s: Subscription) {
                        // Kept so onDestroy can cancel the request; requesting Long.MAX_VALUE
                        // removes any backpressure limit on the response.
                        createOrderSubscription = s
                        s.request(Long.MAX_VALUE)
                    }

                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        t?.let {
                            CrashReport.postCatchedException(t)
                        }
                        // Server errors carry a message meant for the user; any other failure gets
                        // a generic retry toast.
                        if (t is GsonConvertForRx.ServerErrorException) {
                            t.message?.let { ToastUtil.show(it) }
                        } else {
                            ToastUtil.show("创建订单出错，请稍后重试！")
                        }
                    }

                    override fun onNext(t: BaseResponse<Data_WaiMai_CreateOrder>?) {
                        t?.let {
                            // error == 0 means success. The cart is cleared before updateShopCar
                            // runs, so the refreshed list shows it empty, and the QR flow starts
                            // with the returned order_id.
                            if (it.error == 0) {
                                // 生成二维码
                                SaveCommodityUtils.clearAllShopCart()
                                showPayQrCode(it.data.order_id)
                                updateShopCar()
                            } else {
                                // A failed response with no message gives no feedback at all.
                                if (!it.message.isNullOrEmpty()) {
                                    ToastUtil.show(it.message)
                                }
                            }
                        }
                    }

                    override fun onComplete() {
                    }

                })
    }

    /**
     * Storing the id first lets later payment option taps re-request the QR code. The pay-status
     * check is started before the first QR request, using whichever payCode is currently selected.
     */
    private fun showPayQrCode(order_id: String) {
        this.orderId = order_id
        findViewById<View>(R.id.payment).visibility = View.VISIBLE
        checkPayStatus(order_id)
        // get fetch qr code
        requestPaymentQr(order_id, payCode)
    }

    /**
     * Joins the cart items as product_id:count&attr_name, separated by commas with none after the
     * last one; for example, items (12, 2, "L") and (7, 1, "M") give "12:2&L,7:1&M". Returns null
     * and shows a toast when the list is null or empty.
     */
    private fun formatCommodities(): String? {
        val commodityList = SaveCommodityUtils.getCommodityList(null, null)
        if (commodityList == null || commodityList.isEmpty()) {
            ToastUtil.show("请选择商品")
            return null
        }

        val builder = StringBuilder()

        for (index in 0 until commodityList.size) {
            val commodity = commodityList[index]

            val count = commodity.count
            val origin = commodity.product_id + ":" + count + "&" + commodity.attr_name
            builder.append(origin)
            if (index != commodityList.size - 1) {
                builder.append(",")
            }
        }
        return builder.toString()
    }

    override fun onResume() {
        super.onResume()
        // Each resume builds a new interval, so the countdown restarts from the beginning every
        // time the page comes back.
        initCountDown()
    }

    override fun onPause() {
        super.onPause()
        // Disposing on pause stops the timer, so a paused page is never closed by it.
        countDownDisposable?.dispose()
    }

    private fun initCountDown() {
        // interval(0, 1s) emits its first tick at once, and take(121) stops after 121 ticks, about
        // 120 seconds in. CountDownFrom120 turns each tick into the number shown on the back
        // button.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(121)
                .map(CountDownFrom120)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onComplete() {
                        // Only a countdown that runs to completion gets here; a disposed one never
                        // calls onComplete, so the page is not closed.
                        this@ConfirmOrderActivity.finish()
                    }

                    override fun onNext(t: Long) {
                        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvBack).text = "返回(${t}s)"
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onSubscribe(d: Disposable) {
                        countDownDisposable = d
                    }

                })
    }

    /**
     * Loads the cart for shopDetail, swaps the whole adapter data set, and then shows the amount
     * to pay and any saving.
     */
    private fun updateShopCar() {
        val shopDetail = this.shopDetail
        if (shopDetail != null) {
            ShopCarOperator.getInstance().getShopCarInfo(
                    shopDetail, orderingPersonBean,
                    object : ShopCarOperator.ShopCarInfoCallBack {
                        override fun onSuccess(shopCarInfo: ShopCarOperator.ShopCarInfo?) {
                            shopCarInfo?.let {
                                val shopCarCommodities = it.shopCarCommodities
                                adapter.clearData()
                                adapter.addData(shopCarCommodities)
                                adapter.notifyDataSetChanged()

                                // The amount to pay is the total minus the discount; for example,
                                // a total of 30 with a discount of 5 gives 25. With an original
                                // price of 32, the saving line then shows 32 − 25 = 7.
                                val shopCarPayPrice = it.shopCarTotalAmount - it.discountAmount

                                val originPrice = it.originTotalPrice

                                val tvPrice = findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvPrice)
                                val spannableString = SpannableString(shopCarPayPrice.moneyFormat())
                                val absoluteSizeSpan = AbsoluteSizeSpan(38, true)
                                // Only the first character of the formatted amount gets the 38dp
                                // span (AbsoluteSizeSpan with dip = true); the rest keeps the
                                // TextView's own size.
                                spannableString.setSpan(absoluteSizeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                tvPrice.text = spannableString
                                // When there is no saving, the text is cleared so a figure from an
                                // earlier cart does not stay on screen.
                                if (originPrice > shopCarPayPrice) {
                                    val moneyDiff = originPrice - shopCarPayPrice
                                    val spannableString1 = SpannableString(moneyDiff.moneyFormat())
                                    val absoluteSizeSpan1 = AbsoluteSizeSpan(16, true)
                                    spannableString1.setSpan(absoluteSizeSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    findViewById<TextView>(R.id.tvYouHui).text = TextUtils.concat("共减", spannableString1)
                                } else {
                                    findViewById<TextView>(R.id.tvYouHui).text = null
                                }
                            }
                        }
                    }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling everything here stops late timer, network or handler callbacks from touching
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        countDownDisposable?.dispose()
        createOrderSubscription?.cancel()
        payQrSubscription?.cancel()
        payStatusSubscription?.cancel()
    }

    /**
     * Posts the order, machine and shop ids to get_pay_status; PayStatusSubscriber receives this
     * activity and the order id to handle the result.
     */
    internal fun checkPayStatus(order_id: String) {
        Log.e(OrderActivity::class.java.canonicalName, "checkPayStatus: ")
        HttpUtils.postWithObserver(
                "client/machine/order/get_pay_status",
                JSONObject().put("order_id", order_id)
                        .put("machine_id", Api.machineId)
                        .put("shop_id", Api.shopId)
                        .toString()
        )
                .map(PayStatusConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PayStatusSubscriber(this, order_id))
    }

    /**
     * Asks the server for payment data for the order and method, then draws it as a 240×240 QR
     * bitmap.
     */
    private fun requestPaymentQr(order_id: String, code: String) {
        HttpUtils.postWithObserver(
                "client/machine/order/qr_pay",
                JSONObject().put("order_id", order_id)
                        .put("machine_id", Api.machineId)
                        .put("shop_id", Api.shopId)
                        .put("code", code)
                        .toString()
        )
                .map(PaymentQrConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : FlowableSubscriber<BaseResponse<String>> {
                    override fun onSubscribe(s: Subscription) {
                        // Each call overwrites this field, so onDestroy cancels only the newest QR
                        // request.
                        payQrSubscription = s
                        s.request(Long.MAX_VALUE)
                    }

                    override fun onNext(t: BaseResponse<String>?) {
                        val data = t?.data
                        if (!data.isNullOrEmpty()) {
                            findViewById<ImageView>(R.id.ivQrCode).setImageBitmap(
                                    CodeUtils.createImage(data, 240, 240, null)
                            )
                            // WeChat codes get 10dp of padding on every side, and every other code
                            // gets none.
                            if (code == "wxpay") {
                                findViewById<ImageView>(R.id.ivQrCode).setPadding(
                                        dp2px(10, this@ConfirmOrderActivity).toInt(),
                                        dp2px(10, this@ConfirmOrderActivity).toInt(),
                                        dp2px(10, this@ConfirmOrderActivity).toInt(),
                                        dp2px(10, this@ConfirmOrderActivity).toInt()
                                )
                            } else {
                                findViewById<ImageView>(R.id.ivQrCode).setPadding(
                                        0,
                                        0,
                                        0,
                                        0
                                )
                            }
                        } else {
                            // Empty or missing data clears the image, so a QR code for the
                            // previous payment method is not left showing.
                            findViewById<ImageView>(R.id.ivQrCode).setImageBitmap(null)
                        }
                    }

                    override fun onComplete() {
                    }

                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        t?.let {
                            CrashReport.postCatchedException(t)
                        }
                        // Same split as in createOrder: the server's own message, or a generic
                        // network error toast.
                        if (t is GsonConvertForRx.ServerErrorException) {
                            t.message?.let { ToastUtil.show(it) }
                        } else {
                            ToastUtil.show("网络出错，请稍后再试")
                        }
                    }
                })
    }
}
