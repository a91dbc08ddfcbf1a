/*
 * Runs a full-screen shop page for the machine: it loads shop details and a banner over HTTP,
 * builds category tabs with matching pages, and keeps a bottom bar and a pull-up cart sheet in
 * sync with the stored cart. Shop details arrive first through requestShopDetail; until then
 * shopDetail is null, so updateShopCar does nothing and the confirm-order button cannot open the
 * next screen. Cart totals are read through ShopCarOperator and pushed to the bottom bar, the
 * sheet's list adapter and every GoodsFragment whenever the cart changes or the screen resumes. A
 * countdown runs while the screen is in the foreground and closes the activity when it completes;
 * onPause cancels it and onResume starts a new one.
 */
package com.velrero.vendingmachine

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.flipboard.bottomsheet.BottomSheetLayout
import com.velrero.vendingmachine.adapter.CommonPageAdapter
import com.velrero.vendingmachine.adapter.NavigatorAdapter
import com.velrero.vendingmachine.adapter.ShopCarListAdapter
import com.velrero.vendingmachine.fragment.GoodsFragment
import com.velrero.vendingmachine.litepal.Commodity
import com.velrero.vendingmachine.litepal.ShopCarOperator
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_WaiMai_Home
import com.velrero.vendingmachine.model.HomeData
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.model.ShopDetail
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.dp2px
import com.velrero.vendingmachine.utils.moneyFormat
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.Utils
import com.velrero.vendingmachine.widgets.CustomNestedScrollView2
import com.youth.banner.Banner

import io.reactivex.Flowable
import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

import org.json.JSONObject
import org.reactivestreams.Subscription

class ShopActivity : AppCompatActivity() {

    /**
     * Null until the detail response arrives; updateShopCar and the confirm-order click both skip
     * their work while it is null.
     */
    var shopDetail: ShopDetail? = null
    /**
     * Set once the pager and bottom bar have been laid out and sized in onWindowFocusChanged, so
     * that resizing happens only the first time.
     */
    private var isInit = false
    /**
     * Holds the countdown subscription so that onPause and onDestroy can cancel it; it is replaced
     * each time initCountDown subscribes.
     */
    internal var countDownDisposable: Subscription? = null
    /**
     * Cart sheet view, inflated once in initView and reused on every show.
     */
    private var shopCarView: View? = null
    private val orderingPersonBean = OrderingPersonBean()
    private val shopCarAdapter by lazy {
        ShopCarListAdapter(this, OrderingPersonBean())
    }
    /**
     * Tip label inside the cart sheet, assigned in createShopCarView; updateShopCar gives it the
     * same text as the bottom bar's tvTip.
     */
    internal var carTip: TextView? = null
    /**
     * Runs when the cart sheet closes and shows the bottom tvTip again only if it has text,
     * mirroring the rule in updateShopCar.
     */
    private val shopCarDismissedListener = BottomSheetLayout.OnSheetDismissedListener {
        findViewById<TextView>(R.id.tvTip).visibility =
            if (findViewById<TextView>(R.id.tvTip).text.isNotEmpty()) View.VISIBLE else View.GONE
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flag and the no-title feature are set before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        hideNavigation()
        // Views are wired first so the network callbacks that follow find every view and adapter
        // in place.
        initView()
        requestShopDetail()
        requestBanner()

    }

    private fun hideNavigation() {
        val decorView = window.decorView
        val options: Int = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bars
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = options
        // Re-registers the same flags with a listener built from the decor view, for when the
        // system changes UI visibility.
        decorView.setOnSystemUiVisibilityChangeListener(HideNavigationListener(decorView, options))
    }

    /**
     * Reapplies the immersive flags on every focus change, and on the first change after layout
     * also sizes the pager to fill the space between the tab indicator and the bottom bar.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val decorView = window.decorView
        val options: Int = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bars
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = options
        // Both tops are 0 before layout, so this waits until real positions exist.
        if (!isInit && findViewById<ViewPager2>(R.id.vpPager).top > 0 && findViewById<View>(R.id.bottom).top > 0) {
            findViewById<ViewPager2>(R.id.vpPager).layoutParams =
                findViewById<ViewPager2>(R.id.vpPager).layoutParams.apply {
                    // For example, a bottom bar at y=1700 with a 105 px indicator gives the pager
                    // a height of 1595 px, so the tabs plus one page fit exactly above the bar.
                    this.height =
                        findViewById<View>(R.id.bottom).top - findViewById<MagicIndicator>(R.id.miIndicator).measuredHeight
                }
            findViewById<CustomNestedScrollView2>(R.id.nsvList).setScrollHeight(
                findViewById<MagicIndicator>(R.id.miIndicator).top
            )
            isInit = true
        }
    }

    /**
     * Posts the shop and machine ids to the top-image endpoint on the IO thread and handles the
     * converted result on the main thread.
     */
    private fun requestBanner() {
        val params = JSONObject().put("shop_id", Api.shopId)
            .put("machine_id", Api.machineId)
            .toString()
        HttpUtils.postWithObserver("client/machine/index/topImg", params)
            .map(BannerConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<HomeData>> {
                override fun onSubscribe(s: Subscription) {
                    // Requests unbounded demand, so every emitted response is delivered.
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<HomeData>?) {
                    if (t == null) return
                    // Error code 0 means success; any other code shows the server message only
                    // when it is non-empty, and a null response is ignored.
                    if (t.error == 0) {
                        initBanner(t.data.items)
                    } else {
                        t.message?.let {
                            if (it.isNotEmpty()) {
                                ToastUtil.show(it)
                            }
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    Toast.makeText(this@ShopActivity, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * Stops any running banner before installing a new adapter, so a second response replaces the
     * images rather than stacking playback; a null list leaves the banner untouched.
     */
    private fun initBanner(list: List<String>?) {
        if (list == null) return
        findViewById<Banner<String, RoundedBannerAdapter>>(R.id.banner).stop()
        findViewById<Banner<String, RoundedBannerAdapter>>(R.id.banner).addBannerLifecycleObserver(this)
            .setAdapter(RoundedBannerAdapter(list, list)).start()
    }

    private fun initView() {
        findViewById<Layer>(R.id.layerBottomBack).setOnClickListener {
            finish()
        }
        // Forwards the pager's scroll and selection events to the tab indicator so the highlighted
        // tab follows swipes.
        findViewById<ViewPager2>(R.id.vpPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    findViewById<MagicIndicator>(R.id.miIndicator).onPageScrolled(
                        position,
                        positionOffset,
                        positionOffsetPixels
                    )
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    findViewById<MagicIndicator>(R.id.miIndicator).onPageSelected(position)
                }
            })
        findViewById<Layer>(R.id.layerBottomCar).setOnClickListener {
            // Both bottom buttons drop taps that Utils.isFastDoubleClick rejects, and both treat
            // an empty cart adapter as "nothing selected" and show a toast instead.
            if (Utils.isFastDoubleClick()) return@setOnClickListener
            if (shopCarAdapter.itemCount > 0) {
                showShopCar()
            } else ToastUtil.show("请先选择商品")
        }
        findViewById<Group>(R.id.groupPrice).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            if (Utils.isFastDoubleClick()) return@setOnClickListener
            if (shopCarAdapter.itemCount > 0) {
                // When shop details have not loaded yet, the tap does nothing.
                shopDetail?.let {
                    startActivity(ConfirmOrderActivity.buildIntent(this, it))
                }
            } else ToastUtil.show("请先选择商品")
        }
        shopCarView = createShopCarView()
        // These text sizes use raw pixels, so they do not scale with screen density or the user's
        // font setting.
        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvTip).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 28f
        )
        findViewById<TextView>(R.id.tvYouHui).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 28f
        )
        findViewById<TextView>(R.id.tvCar).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 28f
        )
        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvPrice)
            .setTextSize(TypedValue.COMPLEX_UNIT_PX, 38f)
        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvCarTip).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 28f
        )
        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tvShouJia)
            .setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)

        findViewById<View>(R.id.bottom).findViewById<TextView>(R.id.tv_count).apply {
            // The count badge scales with screen height: on a 1920 px tall screen width is 40 px,
            // with a corner radius of 20, making a round badge.
            val width = (resources.displayMetrics.heightPixels * 0.021).toInt()

            val drawable = GradientDrawable()
            drawable.cornerRadius = (width / 2).toFloat()
            drawable.setColor(ContextCompat.getColor(this.context, R.color.color_FF1C1C))
            background = drawable
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                this.circleRadius = width
                this.height = width
            }
        }



        // The tab strip height is 5.5% of screen height, for example 105 px on a 1920 px tall
        // screen.
        val itemHeight = (resources.displayMetrics.heightPixels * 0.055).toInt()

        findViewById<MagicIndicator>(R.id.miIndicator).layoutParams =
            findViewById<MagicIndicator>(R.id.miIndicator).layoutParams.apply {
                this.height = itemHeight
            }
        findViewById<TextView>(R.id.tvRightText).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, 39f
        )
        findViewById<CustomNestedScrollView2>(R.id.nsvList).setObserverView(
            findViewById<MagicIndicator>(
                R.id.miIndicator
            )
        )
    }

    /**
     * Toggles the sheet: if it is open or opening, the tap closes it; otherwise the sheet is shown
     * and the bottom tip is swapped for the tip inside the sheet.
     */
    private fun showShopCar() {
        if (findViewById<BottomSheetLayout>(R.id.shopCar).state != BottomSheetLayout.State.HIDDEN) {
            findViewById<BottomSheetLayout>(R.id.shopCar).dismissSheet()
            return
        }
        if (shopCarView == null) shopCarView = createShopCarView()
        findViewById<BottomSheetLayout>(R.id.shopCar).showWithSheetView(shopCarView)
        findViewById<TextView>(R.id.tvTip).visibility = View.GONE
        carTip?.apply {
            visibility = if (this.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // The dismiss listener is added on each show and restores tvTip when the sheet closes.
        findViewById<BottomSheetLayout>(R.id.shopCar).addOnSheetDismissedListener(shopCarDismissedListener)
    }

    private fun initCountDown() {
        // Emits 121 ticks one second apart starting immediately, so onComplete, which closes the
        // screen, fires about 120 seconds after subscription; each tick is mapped by
        // CountDownFrom120 before being shown.
        Flowable.interval(0, 1, TimeUnit.SECONDS)
            .take(121)
            .map(CountDownFrom120)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<Long> {
                override fun onSubscribe(s: Subscription) {
                    s.request(Long.MAX_VALUE)
                    countDownDisposable = s
                }

                override fun onNext(t: Long?) {
                    findViewById<TextView>(R.id.tvBack).text = "(${t})s返回"
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                }

                override fun onComplete() {
                    finish()
                }

            })
    }

    override fun onPause() {
        super.onPause()
        countDownDisposable?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownDisposable?.cancel()
    }

    /**
     * Inflates against the sheet layout for layout params but does not attach the view, because
     * showWithSheetView adds it when the sheet opens.
     */
    private fun createShopCarView(): View {
        val view = LayoutInflater.from(this)
            .inflate(
                R.layout.layout_shopcart_sheet,
                findViewById<BottomSheetLayout>(R.id.shopCar),
                false
            )
        // Inside run the receiver is the inflated view, so findViewById, resources and background
        // refer to the sheet view rather than the activity.
        view.run {
            val recyclerView: RecyclerView = findViewById(R.id.selectRecyclerView)
            carTip = findViewById(R.id.tv_bottom_tip)
            carTip!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
            // Sheet corner size scales with screen width; at 1080 px, height is about 83 px and
            // each rounded corner has a radius of about 41.6.
            val height = (resources.displayMetrics.widthPixels * 0.077).toFloat()
            carTip!!.apply {
                layoutParams = layoutParams.apply {
                    this.height = height.toInt()
                }
                background = GradientDrawable().apply {
                    setColor(ContextCompat.getColor(view.context, R.color.color_FFFAD8))
                    // Only the first four values are non-zero, which rounds the top-left and
                    // top-right corners and leaves the bottom corners square.
                    cornerRadii = floatArrayOf(
                        height / 2, height / 2, height / 2, height / 2, 0f, 0f, 0f, 0f
                    )
                }
            }
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(view.context, R.color.color_F8F8F8))
                cornerRadii = floatArrayOf(
                    height / 2, height / 2, height / 2, height / 2, 0f, 0f, 0f, 0f
                )
            }
            recyclerView.layoutManager = LinearLayoutManager(context)
            // When the sheet list changes the cart, totals are recomputed and every goods page
            // refreshes its quantities, keeping all three views consistent.
            shopCarAdapter.setRefreshListener {
                updateShopCar()
                this@ShopActivity.supportFragmentManager.fragments.forEach {
                    (it as? GoodsFragment)?.updateGoods()
                }
            }
            recyclerView.adapter = shopCarAdapter
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the cart, the goods pages and the countdown on every return to the foreground;
        // the cart refresh has no effect before shop details have loaded.
        updateShopCar()
        supportFragmentManager.fragments.forEach {
            (it as? GoodsFragment)?.updateGoods()
        }
        initCountDown()
    }

    private fun requestShopDetail() {
        val params = JSONObject().put("shop_id", Api.shopId)
            .put("machine_id", Api.machineId)
            .toString()
        HttpUtils.postWithObserver("client/waimai/shop/detail", params)
            .map(ShopDetailConverter())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<Data_WaiMai_Home>> {
                override fun onSubscribe(s: Subscription) {
                    s.request(Long.MAX_VALUE)
                }

                // Tabs and pages are built from the detail's items before shopDetail is stored,
                // and the quota is copied to Api for use elsewhere.
                override fun onNext(t: BaseResponse<Data_WaiMai_Home>?) {
                    if (t != null) {
                        val titles = t.data?.detail?.items
                        initTitle(titles)
                        shopDetail = t.data?.detail
                        Api.quta = shopDetail?.quota
                        updateShopCar()//此处才有数据
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    Toast.makeText(this@ShopActivity, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {
                }

            })
    }


    /**
     * Asks ShopCarOperator for the cart of the loaded shop and, in its callback, updates the count
     * badge, sheet list, price, discount and both tip labels.
     */
    fun updateShopCar() {
        shopDetail?.apply {
            ShopCarOperator.getInstance()
                .getShopCarInfo(this, orderingPersonBean, object :
                    ShopCarOperator.ShopCarInfoCallBack {
                    override fun onSuccess(info: ShopCarOperator.ShopCarInfo?) {
                        info?.apply {
                            // Copies the commodities into a new list so the adapter gets its own
                            // list; a null or empty cart yields an empty list.
                            val list: ArrayList<Commodity> =
                                if (this.shopCarCommodities.isNullOrEmpty()) ArrayList()
                                else ArrayList(this.shopCarCommodities!!)
                            var allCount: Int = 0
                            // The badge shows the total quantity, not the number of lines: counts
                            // 2 and 3 give 5, and 0 hides the badge.
                            list.forEach {
                                allCount += it.count
                            }
                            findViewById<TextView>(R.id.tv_count).text = allCount.toString()
                            findViewById<TextView>(R.id.tv_count).visibility =
                                if (allCount > 0) View.VISIBLE else View.GONE
                            shopCarAdapter.apply {
                                clearData()
                                addData(list)
                                notifyDataSetChanged()
                            }
                            //显示价格
                            val price = shopCarTotalAmount - discountAmount
                            val originPrice = originTotalPrice
                            findViewById<TextView>(R.id.tvPrice).text =
                                SpannableString(moneyFormat(price)).apply {
                                    setSpan(
                                        AbsoluteSizeSpan(32, true),
                                        0,
                                        1,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            // The tip text from getBottomTip is written to both labels; which one
                            // is visible depends on the sheet state below.
                            val str = getBottomTip(
                                this@ShopActivity,
                                NoOpShopCarInfoListener()
                            )
                            findViewById<TextView>(R.id.tvTip).text = str
                            carTip?.text = str
                            // The savings line appears only when the original price exceeds the
                            // payable price, for example 30 against 25 shows the formatted
                            // difference of 5 after "共减"; otherwise it is cleared.
                            if (originPrice > price) {
                                val shengSpan =
                                    SpannableString(moneyFormat(originPrice - price)).apply {
                                        this.setSpan(
                                            AbsoluteSizeSpan(26, true),
                                            0,
                                            1,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                findViewById<TextView>(R.id.tvYouHui).text = TextUtils.concat("共减", shengSpan)
                            } else findViewById<TextView>(R.id.tvYouHui).text = null
                            // When the sheet is open the bottom tip is hidden and the sheet's tip
                            // shows instead; when it is hidden, only the bottom tip can show, and
                            // only if it has text.
                            if ((findViewById<BottomSheetLayout>(R.id.shopCar).state != BottomSheetLayout.State.HIDDEN)) {
                                findViewById<TextView>(R.id.tvTip).visibility = View.GONE
                            } else {
                                findViewById<TextView>(R.id.tvTip).visibility =
                                    if (findViewById<TextView>(R.id.tvTip).text.toString().isNotEmpty()) View.VISIBLE else View.GONE
                            }
                            if ((findViewById<BottomSheetLayout>(R.id.shopCar).state != BottomSheetLayout.State.HIDDEN)
                                && carTip?.text != null && carTip!!.text.isNotEmpty()
                            ) {
                                carTip?.visibility = View.VISIBLE
                            } else carTip?.visibility = View.GONE
                        }
                    }
                })
        }
    }

    /**
     * Builds a tab navigator with 32 dp side padding and a page adapter from the same titles list,
     * so tabs and pages come from one source and are linked through the pager passed to
     * NavigatorAdapter.
     */
    private fun initTitle(titles: ArrayList<ShopDetail.ItemsEntity>?) {
        val commonNavigator = CommonNavigator(this)
        commonNavigator.rightPadding = dp2px(32, this).toInt()
        commonNavigator.leftPadding = dp2px(32, this).toInt()
        commonNavigator.adapter = NavigatorAdapter(titles,findViewById<ViewPager2>(R.id.vpPager))
        findViewById<MagicIndicator>(R.id.miIndicator).navigator = commonNavigator
        findViewById<ViewPager2>(R.id.vpPager).adapter = CommonPageAdapter(this, titles)
    }


}
