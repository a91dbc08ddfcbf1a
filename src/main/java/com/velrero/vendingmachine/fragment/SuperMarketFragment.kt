/*
 * Shows a shop's goods as a supermarket. A left category list drives a vertical pager, and each
 * page holds one top-level category's products, grouped by sub-category. Sub-categories can be
 * picked from a horizontal list and from a collapsible tag panel. setData stores the ShopDetail
 * and fills the first page and the category list. Each page change takes that category's products
 * from a cache or from the loadproduct request and resets both sub-category selectors. Cart totals
 * are refreshed through ShopCarOperator, and createOrder posts the saved cart and opens the order
 * screen on success.
 */
package com.velrero.vendingmachine.fragment

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.bottomsheet.BottomSheetLayout
import com.velrero.vendingmachine.CreateOrderConverter
import com.velrero.vendingmachine.MainActivity
import com.velrero.vendingmachine.OrderActivity
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.ShopDetailActivity
import com.velrero.vendingmachine.adapter.BaseListener
import com.velrero.vendingmachine.adapter.CategoryAdapter
import com.velrero.vendingmachine.adapter.MarketProductAdapter
import com.velrero.vendingmachine.adapter.ShopCarListAdapter
import com.velrero.vendingmachine.adapter.SubCategoryAdapter
import com.velrero.vendingmachine.adapter.SubCategoryTagAdapter
import com.velrero.vendingmachine.litepal.Commodity
import com.velrero.vendingmachine.litepal.ShopCarOperator
import com.velrero.vendingmachine.model.BaseItems
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.CateNodeInfo
import com.velrero.vendingmachine.model.Data_WaiMai_CreateOrder
import com.velrero.vendingmachine.model.Data_WaiMai_ShopDetail
import com.velrero.vendingmachine.model.Goods
import com.velrero.vendingmachine.model.MarketProductsInfoBean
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
import com.velrero.vendingmachine.widgets.CustomNestedScrollView
import com.velrero.vendingmachine.widgets.VerticalPageView
import com.tencent.bugly.crashreport.CrashReport
import com.zhy.view.flowlayout.TagFlowLayout
import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.reactivestreams.Subscription

/**
 * Copies only the category fields of a product group into a new CateNodeInfo; the group's products
 * are attached later by transformData through copyData.
 */
fun MarketProductsInfoBean.convertCate(): CateNodeInfo {
    return CateNodeInfo().also {
        it.cate_id = this.cate_id
        it.parent_id = this.parent_id
        it.title = this.title
        it.shop_id = this.shop_id
    }
}

/**
 * Makes every tag child clickable except the one at position, so the selected tag cannot be tapped
 * again; a position outside the child range leaves all of them clickable.
 */
fun TagFlowLayout.interceptClickEvent(position: Int) {
    // 点击新的item时避免点击事件重新触发
    val childCount = this.childCount
    for (index in 0 until childCount) {
        val childAt = this.getChildAt(index)
        childAt.isClickable = index != position
    }
}

fun convertProductForMarket(
    product: Data_WaiMai_ShopDetail.DetailEntity, cateTitle: String, shopName: String?,
): Goods {
    // Builds a cart-ready Goods with the spec fixed to 0: product_id takes the sku form, so
    // product "1024" gives "1024:0", while productId keeps the bare "1024".
    return Goods(product, product.product_id, cateTitle, -1).also {
        it.is_spec = product.is_spec
        it.price = product.price
        // 商品编号:sku
        it.product_id = product.product_id + ":0"
        it.productId = product.product_id
        it.sale_sku = product.sale_sku
        it.shop_id = product.shop_id
        it.spec_id = "0"
        it.pagePrice = product.package_price
        it.name = product.title
        it.title = cateTitle
        it.logo = product.photo
        it.typeId = product.cate_str
        // 是否是必点产品
        it.is_must = product.is_must
        it.shop_name = shopName
        it.is_discount = product.is_discount
        it.oldprice = product.oldprice
        it.cate_id = product.cate_id
        it.cat_id = product.cat_id
        it.unit = product.unit
        it.start_selling = product.start_selling
        it.is_half = product.is_half
        it.halflabel = product.halflabel
        it.chucan_time_label = product.chucan_time_label
        it.intro = product.intro
    }
}

/**
 * Must be created through newInstance so the OrderingPersonBean travels in its arguments, and
 * setData must only be called after onActivityCreated, because initData uses views and adapters
 * that initView sets up.
 */
class SuperMarketFragment : Fragment() {

    val TAG: String = SuperMarketFragment::class.java.canonicalName
    /**
     * Matched in onActivityResult to recognise a return from the goods detail screen.
     */
    private val REQUEST_CODE_DETAIL = 18
    /**
     * Products already fetched, keyed by top-level cate_id. Each value holds one list per
     * sub-category, and the first element of each list is a header Goods that carries only
     * cateNodeInfo. It is cleared after every order attempt, whether it succeeds or fails.
     */
    private val cacheGoods = HashMap<String, ArrayList<ArrayList<Goods>>>()
    private lateinit var categoryAdapter: CategoryAdapter
    private var shopDetail: ShopDetail? = null
    /**
     * Last cart contents reported by ShopCarOperator; while it is empty, the bottom bar does not
     * open the cart sheet.
     */
    private var commodityList = ArrayList<Commodity>()
    /**
     * Arrow rotation animation; while it runs, further arrow taps are ignored so that the panel
     * state and the angle stay in step.
     */
    private var animator: ObjectAnimator? = null
    internal lateinit var orderingPersonBean: OrderingPersonBean
    /**
     * Set in initView and read by ProductPageBuilder and its scroll listener, so pages must not be
     * built before initView has run.
     */
    internal lateinit var subCategoryAdapter: SubCategoryAdapter
    internal lateinit var subCategoryTagAdapter: SubCategoryTagAdapter
    var index: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_super_market, container, false)
    }

    /**
     * The cart is refreshed after any returning activity, because the detail screen can change
     * counts; a RESULT_OK from the detail screen also submits the order at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        updateShopCar()
        if (REQUEST_CODE_DETAIL == requestCode && Activity.RESULT_OK == resultCode) {
            createOrder()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here rather than in onCreateView because every lookup goes through requireView,
        // which needs the inflated view.
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initView() {
        // Falls back to an empty OrderingPersonBean when the fragment was built without the
        // "person" argument.
        orderingPersonBean = arguments?.getSerializable("person") as? OrderingPersonBean ?: OrderingPersonBean()
        categoryAdapter = CategoryAdapter(requireContext())
        categoryAdapter.setOnItemClickListener(object : BaseListener<ShopDetail.ItemsEntity> {
            override fun onItemClick(position: Int, entity: ShopDetail.ItemsEntity?) {
                // Selecting a category only moves the pager; the page change listener then loads
                // the products and moves the category highlight.
                requireView().findViewById<VerticalPageView>(R.id.vpvList)
                        .selectPosition(position)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvCategory).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvCategory).adapter = categoryAdapter
        requireView().findViewById<CustomNestedScrollView>(R.id.nsvList)
                .setObservableView(requireView().findViewById<RecyclerView>(R.id.rvCategory))

        // Header and footer are plain text prompts shown when pulling past the first or last page:
        // 80dp tall above the pages and 160dp below.
        requireView().findViewById<VerticalPageView>(R.id.vpvList).headerView = (TextView(requireContext()).apply {
            text = "下拉加载上一个"
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(80, context).toInt())
            setBackgroundColor(Color.WHITE)
            setTextColor(Color.parseColor("#333333"))
        })
        requireView().findViewById<VerticalPageView>(R.id.vpvList).footerView = (TextView(requireContext()).apply {
            text = "上拉加载下一个"
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#333333"))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(160, context).toInt())
            setBackgroundColor(Color.WHITE)
        })
        // Every page comes from ProductPageBuilder, so each page is a RecyclerView backed by
        // MarketProductAdapter; loadNextPage casts the page view on that basis.
        requireView().findViewById<VerticalPageView>(R.id.vpvList).contentBuilder = ProductPageBuilder(this)
        // On each page change, the products for that position are shown, and the outer scroll view
        // is told not to consume pull-down on any page after the first.
        requireView().findViewById<VerticalPageView>(R.id.vpvList).onPageChangeListener = { position, page ->
            loadNextPage(position, page)
            requireView().findViewById<CustomNestedScrollView>(R.id.nsvList).setDisallowConsumePullDown(position > 0)
        }

        subCategoryAdapter = SubCategoryAdapter(requireContext(), requireView().findViewById<RecyclerView>(R.id.rvSubCategory))
        requireView().findViewById<RecyclerView>(R.id.rvSubCategory).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvSubCategory).adapter = subCategoryAdapter

        requireView().findViewById<FrameLayout>(R.id.fl_arrow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps during the rotation are dropped; otherwise the parity check below would
                // read a mid-animation angle.
                if (animator?.isRunning == true) {
                    return
                }
                val iv_arrow = requireView().findViewById<ImageView>(R.id.iv_arrow)
                // The rotation parity records the panel state. An angle of 0, 360 or 720 means
                // closed, so this tap opens the panel, and 180 or 540 means open. For example,
                // after two taps the angle is 360, and 360 % 360 = 0 < 180, so the panel opens
                // again.
                if (iv_arrow.rotation % 360 < 180) {
                    // Opening the panel shows the shadow layer, swallows touches on the main
                    // content through ConsumeTouchListener and stops the outer scroll view from
                    // consuming pull-down.
                    requireView().findViewById<FrameLayout>(R.id.fl_shadow_layer).visibility = View.VISIBLE
                    //禁止点击列表
                    requireView().findViewById<BottomSheetLayout>(R.id.content_view)
                            .setOnTouchListener(ConsumeTouchListener)
                    requireView().findViewById<CustomNestedScrollView>(R.id.nsvList)
                            .setDisallowConsumePullDown(true)
                } else {
                    requireView().findViewById<FrameLayout>(R.id.fl_shadow_layer).visibility = View.GONE
//                    允许点击列表
                    requireView().findViewById<BottomSheetLayout>(R.id.content_view)
                            .setOnTouchListener(null)
                    requireView().findViewById<RecyclerView>(R.id.rvCategory)
                            .isNestedScrollingEnabled = true
                    // Closing the panel restores pull-down handling to what the current page
                    // needs, using the same rule as the page change listener.
                    requireView().findViewById<CustomNestedScrollView>(R.id.nsvList)
                            .setDisallowConsumePullDown(requireView().findViewById<VerticalPageView>(R.id.vpvList).postion > 0)
                }
                // Always rotates 180 degrees further from the current angle, so the angle keeps
                // growing instead of toggling between two values.
                animator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_arrow), "rotation", iv_arrow.rotation, iv_arrow.rotation + 180).apply {
                    duration = 200
                    interpolator = DecelerateInterpolator()
                }
                animator!!.start()
            }
        })
        // Tapping the shadow runs the arrow's handler, which toggles the panel and its touch
        // blocking.
        requireView().findViewById<FrameLayout>(R.id.fl_shadow_layer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<FrameLayout>(R.id.fl_arrow).performClick()
            }
        })
        // A pick in the horizontal list is mirrored to the tag panel, and then the current page
        // scrolls to that sub-category's header.
        subCategoryAdapter.setOnItemClickListener(object : BaseListener<CateNodeInfo> {
            override fun onItemClick(position: Int, entity: CateNodeInfo) {
                subCategoryTagAdapter.setSelectPosition(position)
                subCategoryTagAdapter.notifyDataChanged()
                requireView().findViewById<TagFlowLayout>(R.id.tfl_sub_category).interceptClickEvent(position)
                scrollToSelectedCategory(entity)
            }
        })
        subCategoryTagAdapter = SubCategoryTagAdapter(ArrayList())
        requireView().findViewById<TagFlowLayout>(R.id.tfl_sub_category)
                .adapter = subCategoryTagAdapter
        requireView().findViewById<TagFlowLayout>(R.id.tfl_sub_category)
                .setMaxSelectCount(1)
        requireView().findViewById<TagFlowLayout>(R.id.tfl_sub_category).setOnSelectListener(object : TagFlowLayout.OnSelectListener {
            override fun onSelected(selectPosSet: MutableSet<Int>) {
                // With at most one selected tag, the set holds zero or one index; an empty set is
                // ignored. A tag pick syncs the horizontal list, toggles the panel through the
                // arrow handler and then scrolls to that sub-category.
                if (selectPosSet.iterator().hasNext()) {
                    val position = selectPosSet.iterator().next()
                    subCategoryAdapter.setSelectPosition(position, true)
                    requireView().findViewById<FrameLayout>(R.id.fl_arrow).performClick()
                    requireView().findViewById<TagFlowLayout>(R.id.tfl_sub_category).interceptClickEvent(position)
                    scrollToSelectedCategory(subCategoryAdapter.getItem(position))
                }
            }
        })

        requireView().findViewById<TextView>(R.id.tvSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                createOrder()
            }

        })

        // The cart sheet opens only when the last cart refresh found items; the cast requires the
        // host to be MainActivity.
        requireView().findViewById<LinearLayout>(R.id.ll_bottom).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (commodityList.isEmpty()) {
                    return
                }
                (context as MainActivity).showShopCar()
            }
        })
    }

    private fun scrollToSelectedCategory(cateNodeInfo: CateNodeInfo?) {
        // Asks the current page's MarketProductAdapter for the row of the chosen sub-category and
        // snaps that row to the top of the page. A null entity, a page that is not a RecyclerView,
        // any other adapter type or a null row from the adapter leaves the list where it is.
        if (null == cateNodeInfo) return
        val contentView = requireView().findViewById<VerticalPageView>(R.id.vpvList).currentContentView
        val scrollToPosition = (contentView as? RecyclerView)?.adapter.run {
            return@run if (this is MarketProductAdapter) {
                this.scrollToSelectedCategory(cateNodeInfo)
            } else {
                null
            }
        }
        Log.e(TAG, "scrollToPosition:${scrollToPosition}")
        scrollToPosition?.let {
            if (contentView is RecyclerView) {
                VerticalStartSnapHelper(contentView).snapToTargetPosition(scrollToPosition)
            }
        }
    }

    private fun initData() {
        // Shows the first category's products straight from ShopDetail, but only when
        // firstgroup_items is non-empty and the pager is on page 0. These products are not put
        // into cacheGoods, so returning to page 0 through a page change requests them again.
        val firstgroupItems = shopDetail?.firstgroup_items
        firstgroupItems?.let {
            val listData = if (it.isNotEmpty() && requireView().findViewById<VerticalPageView>(R.id.vpvList).postion == 0) {
                it
            } else null
            listData?.let {
                transformData(listData)?.run {
                    val contentView = requireView().findViewById<VerticalPageView>(R.id.vpvList).currentContentView
                    if (contentView is RecyclerView) {
                        setProductsData(this, contentView)
                    }
                }
            }
        }
        //设置二级分类列表的显示状态
        requireView().findViewById<Group>(R.id.group_sub_category).visibility = if (firstgroupItems?.size ?: 0 > 1) View.VISIBLE else View.GONE


        // An empty items list leaves the previous categories and the pager limit unchanged.
        shopDetail?.let {
            val listData = shopDetail?.items
            listData?.let {
                if (listData.isEmpty()) {

                } else {
                    categoryAdapter.clearData()
                    categoryAdapter.addData(listData)
                    categoryAdapter.notifyDataSetChanged()
                    // maxPosition is the last page index, so 5 categories allow pages 0 to 4.
                    requireView().findViewById<VerticalPageView>(R.id.vpvList).maxPosition = listData.size - 1
                }
            }
        }

        shopDetail?.let {
            val listData = it.advs
        }
    }

    private fun setSubCategoryData(subCategory: ArrayList<CateNodeInfo>) {
        // Replaces the contents of both sub-category selectors, selects the first entry in each
        // and locks the first tag. The selectors are shown only when there are two or more
        // sub-categories.
        subCategoryAdapter.clearData()
        subCategoryAdapter.addData(subCategory)
        subCategoryAdapter.setSelectPosition(0, false)
        subCategoryAdapter.notifyDataSetChanged()
        subCategoryTagAdapter.clearData()
        subCategoryTagAdapter.addData(subCategory)
        subCategoryTagAdapter.setSelectPosition(0)
        subCategoryTagAdapter.notifyDataChanged()
        requireView().findViewById<TagFlowLayout>(R.id.tfl_sub_category).interceptClickEvent(0)
        requireView().findViewById<Group>(R.id.group_sub_category).visibility = if (subCategory.size > 1) View.VISIBLE else View.GONE
    }

    fun setData(shopDetail: ShopDetail) {
        // Entry point for shop data; it may be called again, and each call redraws the first page
        // and the category list from the new detail.
        this.shopDetail = shopDetail
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Half a second after resume, the category list and the right panel are sized to the
        // content view's measured height. The delay lets layout measure first, and the view check
        // skips the update if the view is gone by then.
        requireView().findViewById<BottomSheetLayout>(R.id.content_view)
                .postDelayed(object : Runnable {
                    override fun run() {
                        if (view == null) return
                        requireView().findViewById<RecyclerView>(R.id.rvCategory).layoutParams = requireView().findViewById<RecyclerView>(R.id.rvCategory).layoutParams.apply {
                            height = requireView().findViewById<BottomSheetLayout>(R.id.content_view).measuredHeight
                        }
                        requireView().findViewById<ConstraintLayout>(R.id.cl_right_view).layoutParams = requireView().findViewById<ConstraintLayout>(R.id.cl_right_view).layoutParams.apply {
                            height = requireView().findViewById<BottomSheetLayout>(R.id.content_view).measuredHeight
                        }
                    }
                }, 500)
    }

    private fun loadNextPage(position: Int, pageView: View) {
        // Shows the products for page position: first from cacheGoods by that category's cate_id,
        // otherwise by fetching them. Missing shop data or an out-of-range position does nothing.
        // The left highlight follows the page at once, even before a fetch returns.
        shopDetail?.let { detail ->
            if (detail.items.size > position) {
                val itemsEntity = detail.items[position]
                val cache = cacheGoods[itemsEntity.cate_id]
                if (cache == null) {
                    Log.e(TAG, "position:$position->cateId:${itemsEntity.cate_id},shopId:${itemsEntity.shop_id}")
                    requestProducts(cateId = itemsEntity.cate_id, recyclerView = pageView as RecyclerView)
                } else {
                    setProductsData(cache, pageView as RecyclerView)
                }
                categoryAdapter.selectPosition = position
                categoryAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * shopId defaults to the current ShopDetail's shop_id, read at call time.
     */
    private fun requestProducts(shopId: String? = shopDetail?.shop_id, cateId: String, recyclerView: RecyclerView) {
        val obj = JSONObject()
        try {
            obj.put("shop_id", shopId).put("cate_id", cateId).put("machine_id", Api.machineId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The request and both conversions run on the io scheduler; the results are delivered on
        // the main thread.
        HttpUtils.postWithObserver("client/waimai/shop/loadproduct", obj.toString())
                .map(LoadProductsConverter())
                .map(object : Function<BaseResponse<BaseItems<MarketProductsInfoBean>>, ArrayList<ArrayList<Goods>>> {
                    override fun apply(t: BaseResponse<BaseItems<MarketProductsInfoBean>>): ArrayList<ArrayList<Goods>> {
                        val listData = t.data
                        return transformData(listData.items)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : FlowableSubscriber<ArrayList<ArrayList<Goods>>> {
                    override fun onSubscribe(s: Subscription) {
                        // Unbounded demand, so the converted response is delivered without further
                        // requests.
                        s.request(Long.MAX_VALUE)
                    }

                    override fun onNext(t: ArrayList<ArrayList<Goods>>?) {
                        // Results that arrive after the view is destroyed are dropped. Otherwise
                        // the response is cached under the requested cateId and shown on the
                        // RecyclerView that asked for it.
                        if (view == null) return
                        t?.let {
                            cacheGoods[cateId] = t
                            setProductsData(t, recyclerView)
                        }
                    }

                    // Failures are only logged and sent to the crash reporter; nothing is cached,
                    // so the next visit to this page requests again.
                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        t?.let {
                            CrashReport.postCatchedException(it)
                        }
                    }

                    override fun onComplete() {

                    }
                })
    }

    /**
     * Turns each product group into one list: a header Goods with the group's CateNodeInfo,
     * followed by its converted products. For example, group A with 2 products and group B with
     * none give [[headerA, a1, a2], [headerB]]. The header's copyData is the same list object as
     * the products added after it.
     */
    private fun transformData(items: List<MarketProductsInfoBean>): ArrayList<ArrayList<Goods>> {
        val data = ArrayList<ArrayList<Goods>>()
        for (eachCate in items) {
            val list = ArrayList<Goods>()
            val goods = Goods()
            goods.cateNodeInfo = eachCate.convertCate()
            val detailData = transformProductList(eachCate.products, eachCate.title, eachCate.shop_id)
            goods.cateNodeInfo.copyData = detailData
            list.add(goods)
            list.addAll(detailData)
            data.add(list)
        }
        return data
    }

    private fun transformProductList(products: List<Data_WaiMai_ShopDetail.DetailEntity>?, cateTitle: String, shopId: String): ArrayList<Goods> {
        // Null or empty products give an empty list, so the group keeps only its header.
        val list = ArrayList<Goods>()
        products?.let {
            if (it.isEmpty()) {
            } else {
                for (entity in it) {
                    list.add(convertProductForMarket(entity, cateTitle, shopId))
                }
            }
        }
        return list
    }

    private fun setProductsData(data: ArrayList<ArrayList<Goods>>, recyclerView: RecyclerView) {
        // Sub-categories are collected from each group's header, skipping empty groups. Both
        // selectors are reset, then the page's adapter data is replaced and the page jumps to the
        // top.
        val categoryList = ArrayList<CateNodeInfo>()
        for (eachCate in data) {
            if (eachCate.isNotEmpty()) {
                val firstGoods = eachCate[0]
                firstGoods?.cateNodeInfo?.let {
                    categoryList.add(it)
                }
            }
        }
        setSubCategoryData(categoryList)
        val adapter = recyclerView.adapter
        if (adapter is MarketProductAdapter) {
            adapter.clearData()
            adapter.addData(data)
            adapter.notifyDataSetChanged()
            recyclerView.scrollToPosition(0)
        }
    }

    /**
     * 跳转至商品详情界面
     */
    internal fun goShopGoodsDetail(itemData: Goods) {
        // Rapid repeat taps are ignored, so only one detail screen opens; its result comes back to
        // onActivityResult under REQUEST_CODE_DETAIL.
        if (!Utils.isFastDoubleClick()) {
            startActivityForResult(ShopDetailActivity.buildIntent(context, shopDetail, null, itemData, orderingPersonBean, true), REQUEST_CODE_DETAIL)
        }
    }

    private fun createOrder() {
        // Posts the whole saved cart as one order for Api.shopId; an empty cart stops here, after
        // formatCommodities has shown its prompt, and no request is made.
        val products = formatCommodities() ?: return
        val jsonObject = JSONObject().put("shop_id", Api.shopId).put("pei_type", 3)
                .put("online_pay", 1).put("products", products).put("machine_id", Api.machineId)

        HttpUtils.postWithObserver("client/machine/order/create", jsonObject.toString())
                .map(CreateOrderConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : FlowableSubscriber<BaseResponse<Data_WaiMai_CreateOrder>> {
                    override fun onSubscribe(s: Subscription) {
                        s.request(Long.MAX_VALUE)
                    }

                    override fun onNext(t: BaseResponse<Data_WaiMai_CreateOrder>?) {
                        if (t != null && view != null) {
                            Log.e(TAG, "onNext: ${t.data.order_id}")
                            // Only error 0 is treated as success: the product cache and the saved
                            // cart are cleared, the order screen opens and the cart bar refreshes.
                            // Any other code only shows the server message, if there is one.
                            if (0 == t.error) {
                                cacheGoods.clear()
                                SaveCommodityUtils.clearAllShopCart()
                                startActivity(OrderActivity.buildIntent(context!!, t.data.order_id))
                                updateShopCar()
                            } else {
                                val msg = t.message
                                if (!msg.isNullOrEmpty()) {
                                    ToastUtil.show(msg)
                                }
                            }
                        }
                    }

                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        t?.let {
                            CrashReport.postCatchedException(it)
                        }
                        // A server error shows its own message, and any other failure shows a
                        // generic retry prompt. In both cases the product cache is cleared, so
                        // pages fetch again.
                        if (t is GsonConvertForRx.ServerErrorException) {
                            val errorMessage = t.message
                            errorMessage?.let {
                                ToastUtil.show(errorMessage)
                            }
                        } else {
                            ToastUtil.show("创建订单出错，请稍后重试！")
                        }
                        cacheGoods.clear()
                    }

                    override fun onComplete() {
                    }
                })
    }

    /**
     * 将购物车商品转换成提交的格式
     */
    private fun formatCommodities(): String? {
        val commodities = SaveCommodityUtils.getCommodityList(null, null)
        if (commodities.isNullOrEmpty()) {
            ToastUtil.show("请选择商品")
            return null
        }
        // Joins the entries as id:count&attr separated by commas, with no trailing comma. For
        // example, (p1, 2, "hot") and (p2, 1, "") give "p1:2&hot,p2:1&".
        val stringBuilder = StringBuilder()
        for (i in commodities.indices) {
            val commodity = commodities[i]
            val count = commodity.count
            stringBuilder.append(commodity.product_id).append(":").append(count).append("&").append(commodity.attr_name)
            if (i != commodities.size - 1) {
                stringBuilder.append(",")
            }
        }
        return stringBuilder.toString()
    }

    fun updateShopCar() {
        // Redraws the category list and the current page so the counts shown there follow the
        // cart. Everything after that waits until setData has supplied a ShopDetail. The bottom
        // bar, the submit button and MainActivity's cart sheet adapter are then filled from
        // ShopCarOperator's result.
        categoryAdapter.notifyDataSetChanged()
        val contentView = requireView().findViewById<VerticalPageView>(R.id.vpvList).currentContentView
        val adapter = (contentView as? RecyclerView)?.adapter
        adapter?.notifyDataSetChanged()

        shopDetail?.run {
            ShopCarOperator.getInstance().getShopCarInfo(this, orderingPersonBean, object : ShopCarOperator.ShopCarInfoCallBack {
                override fun onSuccess(shopCarV2: ShopCarOperator.ShopCarInfo?) {
                    shopCarV2?.run {
                        requireView().findViewById<TextView>(R.id.tvCost).text = moneyFormat(shopCarTotalAmount)
                        requireView().findViewById<TextView>(R.id.tv_old_cost).text =
                                if (shopCarTotalAmount == originTotalPrice) null else moneyFormat(originTotalPrice)
                        if (shopCarComodityCount > 0) {
                            requireView().findViewById<TextView>(R.id.tvTips).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.tvSubmit).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.tvTips).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvSubmit).visibility = View.GONE
                        }
                        // Keeps a copy, so later changes to the operator's list do not alter
                        // commodityList.
                        commodityList = if (shopCarCommodities.isNullOrEmpty()) ArrayList() else ArrayList(shopCarCommodities)
                        if (commodityList.isEmpty()) {
                            requireView().findViewById<TextView>(R.id.tv_old_cost).text = null
                        }
                        (context as? MainActivity)?.apply {
                            val shopCarAdapter: ShopCarListAdapter? = this.shopCarAdapter
                            if (shopCarAdapter != null) {
                                shopCarAdapter.setData(this@SuperMarketFragment.commodityList)
                                shopCarAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * newInstance stores the bean under "person", the same key initView reads back.
     */
    companion object {
        fun newInstance(personBean: OrderingPersonBean): SuperMarketFragment {
            return SuperMarketFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("person", personBean)
                }
            }
        }
    }
}
