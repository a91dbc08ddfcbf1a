/*
 * Shows one shop category's goods in a three-column grid and loads them from the server.
 * newInstance packs the category id and shop id into the arguments, and onCreate reads them back.
 * onViewCreated sets up the list and adapter, then starts the request. The response is parsed and
 * flattened from category groups into one Goods list off the main thread, and that list replaces
 * the adapter's contents on the main thread. Count changes and item taps are passed to the host
 * activity only when it is a ShopActivity.
 */
package com.velrero.vendingmachine.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.ShopActivity
import com.velrero.vendingmachine.ShopDetailActivity
import com.velrero.vendingmachine.adapter.BaseListener
import com.velrero.vendingmachine.adapter.GoodsAdapter
import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.Data_WaiMai_ShopDetail
import com.velrero.vendingmachine.model.Goods
import com.velrero.vendingmachine.model.MarketProductsInfoBean
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.Utils
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.reactivestreams.Subscription

// the fragment initialization parameters
private const val ARG_PARAM1 = "param1"
/**
 * These keys are shared by newInstance and onCreate, so they must stay matched.
 */
private const val ARG_PARAM2 = "param2"

class GoodsFragment : Fragment() {
    /**
     * Stays null when the fragment is built without arguments; org.json's put then leaves that key
     * out of the request body.
     */
    private var cateId: String? = null
    private var shopId: String? = null
    /**
     * Created in onViewCreated; null before that, hence the safe calls in updateGoods and the
     * response handler.
     */
    private var adapter:GoodsAdapter?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            cateId = it.getString(ARG_PARAM1)
            shopId = it.getString(ARG_PARAM2)
        }
    }


    /**
     * Redraws rows from the adapter's current data without refetching; does nothing before the
     * view exists.
     */
    fun updateGoods(){
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_goods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvGoods).layoutManager =
            GridLayoutManager(context, 3)
        adapter = GoodsAdapter(requireContext())
        // Lets the host refresh its cart whenever a row's count changes; ignored under any other
        // host.
        adapter?.onCountChangeListener = {
            (activity as? ShopActivity)?.apply {
                updateShopCar()
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvGoods).adapter = adapter
        // Right padding is 2.8% of screen width, truncated: a 1080 px screen gives 30.24, so 30
        // px.
        requireView().findViewById<RecyclerView>(R.id.rvGoods).setPadding(
            0,0,(requireContext().resources.displayMetrics.widthPixels * 0.028).toInt(),0)
        adapter!!.setOnItemClickListener(object : BaseListener<Goods> {
            override fun onItemClick(i: Int, param: Goods?) {
                // Repeated taps in quick succession are dropped so only one detail screen opens.
                if (!Utils.isFastDoubleClick()) {
                    (activity as? ShopActivity)?.apply {
                        // Nothing opens while the host's shopDetail is still null.
                        shopDetail?.apply {
                            this@GoodsFragment.startActivity(
                                ShopDetailActivity.buildIntent(
                                    context, this, null, param, OrderingPersonBean(), true
                                )
                            )
                        }
                    }
                }
            }
        })


        // Runs on every view creation, so returning to this fragment from the back stack
        // refetches.
        requestProducts()
    }

    private fun requestProducts() {
        var jsonObject =
            JSONObject().apply {
                // A failed put is only logged; the partly filled object is still sent.
                try {
                    put("shop_id", shopId)
                    put("cate_id", cateId)
                    put("machine_id", Api.machineId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        HttpUtils.postWithObserver("client/waimai/shop/loadproduct", jsonObject.toString())
            .map(object : GsonConvertForRx<BaseResponse<BaseItems<MarketProductsInfoBean>>>() {})
            .map{transformData(it.data!!.items)}
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<ArrayList<Goods>> {
                override fun onComplete() {
                }

                override fun onSubscribe(s: Subscription) {
                    // Asks for every item at once, so no backpressure limit applies.
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(it: ArrayList<Goods>?) {
                    // Clearing before adding makes a refetch replace rows instead of duplicating
                    // them.
                    it?.apply {
                        adapter?.clearData()
                        adapter?.addData(this)
                        adapter?.notifyDataSetChanged()
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    // Failures are logged and reported to Bugly; the list keeps whatever it showed
                    // before.
                    t?.let { CrashReport.postCatchedException(it) }
                }

            })
    }

    /**
     * Keeps server order, so groups with 2 and 3 products give 5 goods, the first group's two
     * first.
     */
    private fun transformData(items: List<MarketProductsInfoBean>): ArrayList<Goods> {
        var ret = ArrayList<Goods>()
        items.forEach {
            ret.addAll(transformProductList(it.products,it.title,it.shop_id))
        }
        return ret
    }

    private fun transformProductList(products: List<Data_WaiMai_ShopDetail.DetailEntity>?, cateTitle: String, shopId: String): ArrayList<Goods> {
        val ret = ArrayList<Goods>()
        // A null or empty product list adds nothing for that category.
        if (products != null && products.isNotEmpty()) {
            products.forEach {
                ret.add(convertProductForMarket(it, cateTitle = cateTitle, shopName = shopId))
            }
        }

        return ret
    }

    companion object {

        /**
         * Use this instead of the constructor so both ids survive fragment re-creation.
         */
        @JvmStatic
        fun newInstance(cateId: String, shopId: String) =
            GoodsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, cateId)
                    putString(ARG_PARAM2, shopId)
                }
            }
    }
}
