/*
 * Shows a vending machine's home screen, which has a banner carousel, a horizontal row of
 * recommended products that advances every three seconds, and buttons that open other screens. The
 * data comes from two POST requests keyed by Api.shopId and Api.machineId. The banner request
 * fills the banner, the product adapter and joinUrl. The shop-detail request fills shopDetail,
 * which product taps need before they can open ShopDetailActivity. Both requests run on resume,
 * and the banner request also runs whenever the default network becomes available; the auto-scroll
 * runnable is posted on resume and cleared on pause through one shared main-thread handler.
 */
package com.velrero.vendingmachine.fragment

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.velrero.vendingmachine.ContactActivity
import com.velrero.vendingmachine.JoinActivity
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.ShopDetailActivity
import com.velrero.vendingmachine.TakeCodeActivity
import com.velrero.vendingmachine.adapter.BaseListener
import com.velrero.vendingmachine.adapter.HomeProductAdapter
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_WaiMai_Home
import com.velrero.vendingmachine.model.Data_WaiMai_ShopDetail.DetailEntity
import com.velrero.vendingmachine.model.HomeData
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.model.ShopDetail
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.HorizontalSnapHelper
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.Utils
import com.tencent.bugly.crashreport.CrashReport
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.reactivestreams.Subscription

class HomeFragment : Fragment() {

    /**
     * Set only by requestShopDetail; while it is null, tapping a recommended product does nothing.
     */
    private var shopDetail: ShopDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Main-looper handler that holds the auto-scroll runnable, so the three-second ticks only run
     * between onResume and onPause.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onPause() {
        super.onPause()
        // Without this, each onResume would start another self-reposting chain of task, and the
        // row would advance several times per tick.
        handler.removeCallbacksAndMessages(null)
    }

    private lateinit var connectManager: ConnectivityManager

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it lives exactly as long
     * as the view.
     */
    private val callBack = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Registering a default-network callback reports an already connected network right
            // away, so requestData may run both here and in onResume; it also reloads after
            // connectivity returns.
            requestData()
            Log.e("HomeFragment", "onAvailable: ")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Set here because requireContext needs an attached fragment; onDestroyView unregisters
        // through this field, so it relies on this having run.
        connectManager = requireContext().getSystemService(ConnectivityManager::class.java)
        connectManager.registerDefaultNetworkCallback(callBack)
    }

    /**
     * Taken from the banner response's jiameng_img; the ivTake button does nothing until it is
     * set.
     */
    private var joinUrl: String? = null

    override fun onDestroyView() {
        super.onDestroyView()
        connectManager.unregisterNetworkCallback(callBack)
    }

    override fun onResume() {
        super.onResume()
        requestData()
        requestShopDetail()
        // The first auto-scroll step comes three seconds after resuming, and task then reposts
        // itself.
        handler.postDelayed(task, 3000)
    }

    /**
     * Only ever grows; the target slot is taken modulo the current item count, so it keeps cycling
     * even if the count changes between ticks.
     */
    private var index = 0

    // Auto-scrolls the recommended products every 3 seconds
    private val task = object : Runnable {
        override fun run() {
            Log.e("TAG", "run: ")
            // With zero or one item there is nothing to scroll, but the runnable still reposts, so
            // scrolling starts once more items arrive.
            if (adapter.itemCount > 1) {
                val count = adapter.itemCount
                // Example: with 4 items and index starting at 0, successive ticks snap to 1, 2, 3,
                // 0, 1.
                index++
                val position = index % count
                snapHelper?.snapToTargetPosition(position)
            }
            // Reposts unconditionally; only removeCallbacksAndMessages in onPause ends the loop.
            handler.postDelayed(this, 3000)
        }
    }

    private lateinit var adapter: HomeProductAdapter

    private var snapHelper: HorizontalSnapHelper? = null

    /**
     * Every lookup goes through requireView, so this must run after the view exists; it also
     * creates the adapter and snap helper that task and initRecommend use.
     */
    private fun initView() {
        requireView().findViewById<Group>(R.id.groupBack).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivTake).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivService).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivJoin)
            .setOnClickListener(View.OnClickListener {
                // Taps that Utils.isFastDoubleClick flags as repeats are ignored, here and in the
                // other buttons.
                if (Utils.isFastDoubleClick()) {
                    return@OnClickListener
                }
                startActivity(Intent(requireContext(), TakeCodeActivity::class.java))
            })
        requireView().findViewById<ImageView>(R.id.ivJoin).setOnLongClickListener {
            // The hosting activity closes only if Api.canExit is set; the flag is reset first, so
            // the next long-press needs it set again. Otherwise a toast prompts for the password.
            if (Api.canExit) {
                Api.canExit = false
                requireActivity().finish()
            } else {
                ToastUtil.show("请先输入密码！")
            }
            // Returning true consumes the long-press, so no click follows it.
            true
        }
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        adapter = HomeProductAdapter(requireContext())
        adapter.setOnItemClickListener(object : BaseListener<DetailEntity> {
            override fun onItemClick(i: Int, entity: DetailEntity) {
                // shopDetail becomes the receiver here, so this in buildIntent is the ShopDetail
                // from the last shop-detail response.
                shopDetail?.run {
                    val goods = convertProductForMarket(
                        entity,
                        entity.title,
                        entity.shop_id
                    )
                    startActivity(
                        ShopDetailActivity.buildIntent(
                            context,
                            this,
                            null,
                            goods,
                            OrderingPersonBean(),
                            true
                        )
                    )
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        // Built over the same RecyclerView; task moves the row through this helper's
        // snapToTargetPosition.
        snapHelper = HorizontalSnapHelper(requireView().findViewById(R.id.rvList))
        requireView().findViewById<ImageView>(R.id.ivTake).setOnClickListener(View.OnClickListener {
            if (Utils.isFastDoubleClick()) {
                return@OnClickListener
            }
            joinUrl?.let {
                startActivity(JoinActivity.buildIntent(requireContext(), it))
            }
        })
        requireView().findViewById<ImageView>(R.id.ivService)
            .setOnClickListener(View.OnClickListener {
                if (Utils.isFastDoubleClick()) {
                    return@OnClickListener
                }
                startActivity(Intent(requireContext(), ContactActivity::class.java))
            })
    }

    /**
     * Posts shop_id and machine_id on an IO thread and delivers on the main thread, keeping only
     * the detail field of the response.
     */
    private fun requestShopDetail() {
        HttpUtils.postWithObserver(
            "client/waimai/shop/detail", JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId).toString()
        )
            .map(object : GsonConvertForRx<BaseResponse<Data_WaiMai_Home>>() {})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<Data_WaiMai_Home>> {
                override fun onSubscribe(s: Subscription) {
                    // Unbounded demand, so the response is delivered without any further request
                    // calls.
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<Data_WaiMai_Home>?) {
                    t?.let { response ->
                        shopDetail = response.data?.detail
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    // context is null once the fragment is detached, so the toast is skipped
                    // instead of crashing.
                    context?.let {
                        Toast.makeText(it, "网络出错，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * Loads banner images, recommended products and the join URL. They are applied only when error
     * is 0; otherwise a non-empty server message is shown.
     */
    private fun requestData() {
        HttpUtils.postWithObserver(
            "client/machine/index/banners",
            JSONObject().put("shop_id", Api.shopId).put("machine_id", Api.machineId).toString()
        ).map(object : GsonConvertForRx<BaseResponse<HomeData>>() {})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<HomeData>> {
                override fun onSubscribe(s: Subscription) {
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<HomeData>?) {
                    // The response can arrive after onDestroyView; initBanner calls requireView,
                    // which would throw, so the result is dropped.
                    if (view == null) return
                    t?.run {
                        if (error == 0) {
                            initBanner(data.items)
                            initRecommend(data.products)
                            joinUrl = t.data.jiameng_img
                        } else {
                            message?.run {
                                if (!isNullOrEmpty()) {
                                    ToastUtil.show(message)
                                }
                            }
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    t?.let {
                        // Every failure goes to CrashReport, but only a
                        // GsonConvertForRx.ServerErrorException shows its message to the user.
                        CrashReport.postCatchedException(it)
                    }
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.run {
                            ToastUtil.show(t.message)
                        }
                    }
                }

                override fun onComplete() {

                }
            })
    }


    /**
     * 初始化推荐商品
     * @param products List<Data_WaiMai_ShopDetail.DetailEntity>
     */
    private fun initRecommend(products: List<DetailEntity>) {
        // Replaces the items instead of appending them, so repeated loads from onResume and the
        // network callback never duplicate products.
        adapter.run {
            clearData()
            addData(products)
            notifyDataSetChanged()
        }
    }


    /**
     * A null list leaves the current banner untouched. Otherwise the banner is stopped, given a
     * new adapter and restarted, so a reload swaps the images in place.
     */
    private fun initBanner(list: List<String>?) {
        if (list != null) {
            requireView().findViewById<Banner<String?, BannerImageAdapter<String?>>>(R.id.banner).stop();
            // The lifecycle observer lets the banner follow this fragment's lifecycle.
            requireView().findViewById<Banner<String?, BannerImageAdapter<String?>>>(R.id.banner).addBannerLifecycleObserver(this)//添加生命周期观察者
                .setAdapter(object : BannerImageAdapter<String?>(list) {
                    override fun onBindView(
                        holder: BannerImageHolder?,
                        data: String?,
                        position: Int,
                        size: Int
                    ) {
                        holder?.run {
                            (if (data?.endsWith("gif", true) == true) {
                                Glide.with(holder.itemView).asGif()
                            } else {
                                Glide.with(holder.itemView).asBitmap()
                            }).load(data).apply(
                                RequestOptions.bitmapTransform(
                                    RoundedCorners(10)
                                )
                            ).into(holder.imageView)
                        }
                    }
                }).start();
        }
    }
}
