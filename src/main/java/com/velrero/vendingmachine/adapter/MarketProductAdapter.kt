/*
 * Shows a shop's goods as one flat RecyclerView list built from groups, where each group is a
 * category header item followed by its products. A flat position is mapped to a group and an item
 * by summing group sizes. An item with a cateNodeInfo is drawn as a header, and any other item as
 * a product. Header sort buttons set the category's currentSortType, call setGoodsAfterSort to
 * rebuild that group from sortData, then redraw everything. Product steppers change cart counts
 * through SaveCommodityUtils, scoped by shop, product and the current ordering person, and rebind
 * the row on success.
 */
package com.velrero.vendingmachine.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.velrero.vendingmachine.MainActivity
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.CateNodeInfo
import com.velrero.vendingmachine.model.Goods
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.utils.NumberFormatUtils
import com.velrero.vendingmachine.utils.SaveCommodityUtils
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.dp2px
import com.velrero.vendingmachine.utils.loadRoundImage
import com.velrero.vendingmachine.utils.toDoubleValue
import com.velrero.vendingmachine.utils.toIntValue

/**
 * Returns a sorted copy so copyData keeps its original order and can be re-sorted later. When the
 * mode has no comparator, copyData itself is returned, so the group falls back to the original
 * order.
 */
fun CateNodeInfo.sortData(): ArrayList<Goods> {
    val comparator = getComparator(currentSortType) ?: return copyData
    val tempCopyData = ArrayList<Goods>().apply { addAll(copyData) }
    tempCopyData.sortWith(Comparator(comparator))
    return tempCopyData
}

/**
 * Maps a sort mode to a comparator: 1 is diffprice descending, 2 is sales descending, 4 is price
 * ascending and 5 is price descending. Any other value, including 3, returns null, which means no
 * sorting. Example under 4: prices 4.0 and 2.5 sort as 2.5, 4.0.
 */
fun getComparator(sortType: Int): ((Goods, Goods) -> Int)? {
    return when (sortType) {
        1 -> { a, b ->
            val priceA = a.diffprice.toDoubleValue()
            val priceB = b.diffprice.toDoubleValue()
            when {
                priceA > priceB -> -1
                priceA < priceB -> 1
                else -> 0
            }
        }
        // Negating the difference puts higher sales first, so 30 sold sorts ahead of 12 sold.
        2 -> { a, b ->
            val salesA = a.productsEntity.sales.toIntValue()
            val salesB = b.productsEntity.sales.toIntValue()
            -(salesA - salesB)
        }
        5 -> { a, b ->
            val priceA = a.price.toDoubleValue()
            val priceB = b.price.toDoubleValue()
            when {
                priceA > priceB -> -1
                priceA < priceB -> 1
                else -> 0
            }
        }
        4 -> { a, b ->
            val priceA = a.price.toDoubleValue()
            val priceB = b.price.toDoubleValue()
            when {
                priceA > priceB -> 1
                priceA < priceB -> -1
                else -> 0
            }
        }
        else -> null
    }
}

/**
 * Each element of data is one group, a list of Goods whose first item is the category header.
 */
class MarketProductAdapter(context: Context) : BaseRvAdapter<ArrayList<Goods>>(context) {
    private var mShopActivity: Activity? = null
    /**
     * Its orderingPersonId is passed to every SaveCommodityUtils call, so cart counts are kept per
     * ordering person; a null bean passes a null id.
     */
    private var orderingPersonBean: OrderingPersonBean? = null

    /**
     * Setting this redraws the list, because while it is true the list shows only the single
     * reload row.
     */
    var loadFail: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Invoked when tv_reload is tapped in the load-fail row.
     */
    var reloadListener: (() -> Unit)? = null

    /**
     * Invoked from the specification button, which is shown only for enabled multi-spec products.
     */
    var showSpecListener: ((Goods) -> Unit)? = null

    /**
     * Invoked when any part of a product row is tapped.
     */
    var onItemClickListener2: ((Goods) -> Unit)? = null

    /**
     * Invoked after a successful add or remove, following the row rebind.
     */
    var onCountChangeListener: (() -> Unit)? = null

    fun setOrderingPersonBean(orderingPerson: OrderingPersonBean?) {
        this.orderingPersonBean = orderingPerson
    }

    fun setShopActivityObject(shopActivity: MainActivity) {
        mShopActivity = shopActivity
    }

    /**
     * Unknown view types fall back to the load-fail layout.
     */
    override fun getLayoutResourceId(viewType: Int): Int {
        return when (viewType) {
            VIEW_TYPE_PRODUCT -> R.layout.list_item_market_product_layout
            VIEW_TYPE_CATE_NODE -> R.layout.list_item_cate_node_layout
            VIEW_TYPE_EMPTY -> R.layout.list_item_empty_layout
            VIEW_TYPE_RELOAD -> R.layout.list_item_load_fail_layout
            else -> R.layout.list_item_load_fail_layout
        }
    }

    /**
     * getTrueItemData runs for every row, including the empty and reload rows, where it returns
     * the fallback item. The empty row needs no binding.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val goods = getTrueItemData(position)
        val viewType = getItemViewType(position)
        when (viewType) {
            VIEW_TYPE_PRODUCT -> {
                bindProductInfo(holder, goods, position)
            }
            VIEW_TYPE_CATE_NODE -> {
                bindCateNodeInfo(holder, goods, position)
            }
            VIEW_TYPE_RELOAD -> {
                val tvReload = holder.getView<TextView>(R.id.tv_reload)
                tvReload.setOnClickListener { reloadListener?.invoke() }
            }
        }
    }

    /**
     * Binds a product row. Visibility is set on both branches of each condition, because recycled
     * views would otherwise keep the state left by an earlier product.
     */
    private fun bindProductInfo(holder: BaseViewHolder, goods: Goods, position: Int) {
        val ivProductImg = holder.getView<ImageView>(R.id.iv_product_photo)
        ivProductImg.loadRoundImage(goods.productsEntity.photo)

        //初始化商品名称
        val tvProductName = holder.getView<TextView>(R.id.tv_product_name)
        tvProductName.text = goods.productsEntity.title
        val tvTimeLabel = holder.getView<TextView>(R.id.tv_time_label)
        tvTimeLabel.text = goods.chucan_time_label

        val tvProductTitle = holder.getView<TextView>(R.id.tv_product_mark)
        tvProductTitle.visibility =
            if (goods.intro.isNullOrEmpty()) View.GONE else View.VISIBLE
        tvProductTitle.text = goods.intro

        holder.getView<TextView>(R.id.tv_sale_num).text =
            context.getString(R.string.已售_)
                .format(goods.productsEntity.sales, goods.productsEntity.unit)
        holder.getView<TextView>(R.id.tv_star_num).text =
            context.getString(R.string.赞).format(goods.productsEntity.good)
        // The tag checks productsEntity.is_discount, while the struck old price below checks
        // goods.is_discount, so the two can show independently.
        val isDiscountProduct = isDiscountProduct(goods)
        val isHalfPrice = "1" == goods.is_half
        holder.getView<TextView>(R.id.tv_activity_tag).apply {
            visibility = if (isDiscountProduct || isHalfPrice) View.VISIBLE else View.GONE
            if (isDiscountProduct) {
                val discLabel =
                    if (TextUtils.isEmpty(goods.productsEntity.disclabel)) "" else goods
                        .productsEntity.disclabel
                var quotaLabel = goods.productsEntity.quotalabel
                // A quota label made only of digits is dropped. Example: disclabel "A" and
                // quotalabel "B" give "A,B"; disclabel "A" and quotalabel "5" give "A".
                if (TextUtils.isDigitsOnly(quotaLabel)) quotaLabel = ""
                this.text = StringBuilder(discLabel)
                    .append(if (discLabel.isNotEmpty() && quotaLabel.isNotEmpty()) "," else "")
                    .append(quotaLabel)
                    .toString()
            } else if (isHalfPrice) {
                // Half-price is used only when the product is not a discount product, since the
                // discount branch is checked first.
                this.text = goods.halflabel
            }
        }
        // The price text is the formatted price followed by "/" and goods.unit.
        val priceBuilder: SpannableStringBuilder = SpannableStringBuilder(
            NumberFormatUtils.getInstance().format(goods.productsEntity.price.toDoubleValue())
        ).append("/" + goods.unit)
        val spanUnit = AbsoluteSizeSpan(12, true)
        val tvOldPrice = holder.getView<TextView>(R.id.tv_product_old_price)
        // The old price is shown struck through only when goods.is_discount is "1".
        tvOldPrice.visibility = if ("1" == goods.is_discount) View.VISIBLE else View.GONE
        if ("1" == goods.is_discount) {
            val spannableString: SpannableString = SpannableString(
                NumberFormatUtils.getInstance().format(goods.productsEntity.oldprice.toDoubleValue())
            )
            spannableString.setSpan(
                StrikethroughSpan(),
                0,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvOldPrice.text = spannableString
        }
        // Only the first character, index 0 to 1, gets the 12dp size. The rest of the price keeps
        // the TextView's own size.
        priceBuilder.setSpan(
            spanUnit, 0, 1, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val tvPrice = holder.getView<TextView>(R.id.tv_product_price)
        tvPrice.text = priceBuilder
        val isMoreSpecProduct = "1" == goods.productsEntity.is_spec
        // A product can be ordered only if stock is positive and at least its minimum sale
        // quantity. Example: sale_sku 3 with start_selling 5 is disabled, so it shows sold out.
        val isEnabled =
            goods.productsEntity.sale_sku > 0 && goods.productsEntity.sale_sku >= goods.productsEntity
                .start_selling
        // Assigned inside the apply block so the add listener, setCommodityCount and the
        // start-sale check below can all reach the same minus view. It must be assigned before any
        // of those reads.
        lateinit var tvMinus: View
        holder.getView<View>(R.id.ll_normal_product).apply {
            // The plus/minus stepper is only for enabled single-spec products. Multi-spec products
            // use the specification button instead.
            visibility = if (!isEnabled || isMoreSpecProduct) View.GONE else View.VISIBLE
            tvMinus = holder.getView(R.id.tv_minus)
            tvMinus.setOnClickListener {
                minusCommodity(
                    goods,
                    holder
                )
            }
            holder.getView<View>(R.id.tv_add).setOnClickListener {
                addCommodity(
                    goods, tvMinus,
                    holder
                )
            }
        }
        holder.getView<View>(R.id.tv_specification).apply {
            visibility = if (!isEnabled || !isMoreSpecProduct) View.GONE else View.VISIBLE
            setOnClickListener { showSpecListener?.invoke(goods) }
        }
        holder.getView<View>(R.id.tv_spec_count).apply {
            visibility = if (!isEnabled || !isMoreSpecProduct) View.GONE else View.VISIBLE
        }
        holder.getView<View>(R.id.tv_sold_out).apply {
            visibility = if (isEnabled) View.GONE else View.VISIBLE
        }
        val tvStartSale = holder.getView<TextView>(R.id.tv_start_sale)
        tvStartSale.text = context.getString(
            R.string.起售fm,
            goods.productsEntity.start_selling, goods.productsEntity.unit
        )
        // The cart count is read only for enabled products. For multi-spec products it appears on
        // tv_spec_count; otherwise it drives the stepper.
        if (isEnabled) {
            val count = SaveCommodityUtils.getTotalGoodNum(
                goods.shop_id,
                goods.productId, orderingPersonBean?.orderingPersonId
            )
            if (isMoreSpecProduct) {
                holder.getView<TextView>(R.id.tv_spec_count).apply {
                    text = count.toString()
                    visibility = if (count < 1) View.GONE else View.VISIBLE
                }
            } else {
                // The cast requires tv_minus in the layout to be a TextView.
                setCommodityCount(holder.getView<TextView>(R.id.tv_count), tvMinus as
                TextView, count)
            }
        }
        // The minimum-quantity hint applies only to single-spec products with start_selling above
        // 1. It hides once the minus button shows on an enabled row. Example: start_selling 3 with
        // count 0 shows the hint; with count 3 the minus is visible and the hint hides.
        tvStartSale.visibility =
            if (goods.productsEntity.start_selling > 1 && !isMoreSpecProduct)
                if (tvMinus.visibility != View.GONE && isEnabled) View.GONE else View.VISIBLE
            else
                View.GONE
        holder.itemView.setOnClickListener { onItemClickListener2?.invoke(goods) }
    }

    /**
     * A count below 1 hides both the minus button and the count, leaving only the plus button.
     */
    private fun setCommodityCount(tvCount: TextView, tvMinus: TextView, count: Int) {
        tvCount.text = count.toString()
        if (count < 1) {
            tvMinus.visibility = View.GONE
            tvCount.visibility = View.GONE
        } else {
            tvMinus.visibility = View.VISIBLE
            tvCount.visibility = View.VISIBLE
        }
    }

    /**
     * Nothing is refreshed unless SaveCommodityUtils reports that the removal succeeded.
     */
    private fun minusCommodity(goods: Goods, holder: BaseViewHolder) {
        val shopName = goods.name
        if (SaveCommodityUtils.minusCommodity(
                goods, shopName,
                orderingPersonBean?.orderingPersonId
            )
        ) {
            // adapterPosition is negative when the holder is no longer bound to a row. Skipping it
            // avoids notifying an invalid position. The rebind re-reads the count from
            // SaveCommodityUtils.
            if (holder.adapterPosition >= 0) {
                notifyItemChanged(holder.adapterPosition)
            }
            notifyGoodsCountChange()
            onCountChangeListener?.invoke()
        }
    }

    /**
     * The stock check calls getGoodsNum without the ordering person id, unlike the count lookup
     * below. If one more would exceed goods.sale_sku, a toast is shown and nothing is added.
     * Example: sale_sku 2 with 2 already counted gives 2 < 3, so the add is blocked.
     */
    private fun addCommodity(goods: Goods, tvMinus: View, holder: BaseViewHolder) {
        if (goods.sale_sku < SaveCommodityUtils.getGoodsNum(
                goods.shop_id,
                goods.product_id
            ) + 1
        ) {
            ToastUtil.show(R.string.库存不足)
            return
        }
        // When this person has none of the product yet, the minus button is about to appear, so it
        // gets the entry animation before the count changes.
        if (SaveCommodityUtils.getGoodsNum(
                goods.shop_id, goods.product_id, orderingPersonBean?.orderingPersonId
            ) < 1
        ) {
            tvMinus.animation = getShowAnimation()
        }
        val shopName = goods.name
        if (SaveCommodityUtils.addCommodity(goods, "", shopName, orderingPersonBean?.orderingPersonId)) {
            if (holder.adapterPosition >= 0) {
                notifyItemChanged(holder.adapterPosition)
            }
            notifyGoodsCountChange()
            onCountChangeListener?.invoke()
        }
    }

    /**
     * Builds a 300 ms entry effect with one shared interpolator. The view spins twice about its
     * centre, slides in from two of its own widths to the right and fades in from transparent.
     */
    private fun getShowAnimation(): Animation {
        val animationset = AnimationSet(true)
        val roatue = RotateAnimation(
            0f, 720f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        val translate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 2f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        val alpha = AlphaAnimation(0f, 1f)
        animationset.addAnimation(roatue)
        animationset.addAnimation(translate)
        animationset.addAnimation(alpha)
        animationset.duration = 300
        return animationset
    }

    /**
     * Any exception while reading the flag is printed and treated as not discounted.
     */
    private fun isDiscountProduct(goods: Goods): Boolean {
        return try {
            "1" == goods.productsEntity.is_discount
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Binds a header row. The sort button states come from currentSortType: 1 is discount, 2 is
     * sales, and 4 or 5 is price. Each listener gets the header item and its position so it can
     * rebuild the right group.
     */
    private fun bindCateNodeInfo(holder: BaseViewHolder, goods: Goods, position: Int) {
        val cateNodeInfo = goods.cateNodeInfo ?: return
        val tvCateTitle = holder.getView<TextView>(R.id.tv_cate_title)
        tvCateTitle.text = cateNodeInfo.title
        val tvYouhuiSort = holder.getView<TextView>(R.id.tv_youhui_sort)
        tvYouhuiSort.isSelected = cateNodeInfo.currentSortType == 1
        tvYouhuiSort.setOnClickListener(
            DiscountSortClickListener(
                tvYouhuiSort,
                cateNodeInfo,
                this,
                holder, goods, position
            )
        )
        val tvSaleSort = holder.getView<TextView>(R.id.tv_sale_sort)
        tvSaleSort.isSelected = cateNodeInfo.currentSortType == 2
        tvSaleSort.setOnClickListener(
            SalesSortClickListener(
                tvSaleSort,
                cateNodeInfo,
                this,
                holder, goods, position
            )
        )
        val tvPriceSort = holder.getView<TextView>(R.id.tv_price_sort)
        tvPriceSort.isSelected = (cateNodeInfo.currentSortType == 4
                || cateNodeInfo.currentSortType == 5)
        // The price icon shows the direction: 4 is low-to-high, 5 is high-to-low, and any other
        // mode gets the neutral icon.
        val drawableResId = when (cateNodeInfo.currentSortType) {
            4 -> R.mipmap.icon_price_low
            5 -> R.mipmap.icon_price_high
            else -> R.mipmap.icon_price
        }
        // setCompoundDrawables draws with the drawable's own bounds, so an 8x12dp rectangle is set
        // first.
        val drawableRect = Rect(
            0, 0, 8.dp2px(tvPriceSort.context).toInt(),
            12.dp2px(tvPriceSort.context).toInt()
        )
        val drawable =
            tvPriceSort.context.getDrawable(drawableResId)!!.apply { bounds = drawableRect }
        tvPriceSort.setCompoundDrawables(null, null, drawable, null)

        tvPriceSort.setOnClickListener(
            PriceSortClickListener(cateNodeInfo, this, holder, goods, position)
        )
    }

    /**
     * Finds the group that holds the header's flat position, then refills it with the header
     * followed by the category's data in the current sort order. It does not notify the list, so
     * callers must redraw afterwards, as the sort listeners do.
     */
    internal fun setGoodsAfterSort(goods: Goods, position: Int) {
        val index = getIndexByPosition(position)
        if (index < 0) {
            Log.e(TAG, "排序出错！")
            return
        }
        val arrayList = data[index]
        arrayList.clear()
        arrayList.add(goods)

        // The header must keep its cateNodeInfo, since that is where the unsorted copyData and the
        // sort mode live.
        val cateNodeInfo: CateNodeInfo = goods.cateNodeInfo
        arrayList.addAll(cateNodeInfo.sortData())
    }

    /**
     * Example: with groups of sizes 3 and 5, position 4 passes the running total 3, then falls
     * under 8, so the result is index 1. A position at or past the total gives -1.
     */
    private fun getIndexByPosition(position: Int): Int {
        var totalCount = 0
        for (i in data.indices) {
            totalCount += data[i].size
            if (position < totalCount) return i
        }
        return -1
    }

    /**
     * Only computes the flat position of the category's header, or -1 if there is none. No
     * scrolling happens here.
     */
    fun scrollToSelectedCategory(cateNodeInfo: CateNodeInfo): Int {
        return findPositionByCategory(cateNodeInfo)
    }

    /**
     * Every group must be non-empty, because element 0 is read as its header. Example: with groups
     * of sizes 4 and 6 and a match in the second group, the result is 4.
     */
    private fun findPositionByCategory(cateNodeInfo: CateNodeInfo): Int {
        var itemCount = 0
        for (i in data.indices) {
            val goods: Goods = data[i][0]
            val goodsCateNodeInfo = goods.cateNodeInfo
            if (goodsCateNodeInfo != null && goodsCateNodeInfo.cate_id == cateNodeInfo.cate_id) {
                return itemCount
            }
            itemCount += data[i].size
        }
        return -1
    }

    override fun getItemCount(): Int {
        // A load failure or an empty base count still yields one row, so the reload or empty
        // placeholder can be shown.
        if (loadFail) return 1
        if (super.getItemCount() == 0) return 1
        var itemCount = 0
        for (list in data) {
            itemCount += list.size
        }
        return itemCount
    }

    /**
     * 根据列表位置获取分组数据中的条目，找不到时返回一个错误分类节点
     */
    fun getTrueItemData(position: Int): Goods {
        // Example: with groups of sizes 3 and 5, position 4 misses the first total of 3.
        // lastTotalCount becomes 3, the total becomes 8, and list[4 - 3] is returned.
        var totalCount = 0
        var lastTotalCount = 0
        for (list in data) {
            totalCount += list.size
            if (position < totalCount) {
                return list[position - lastTotalCount]
            }
            lastTotalCount += list.size
        }
        // The fallback carries a cateNodeInfo, so it is typed as a header row. It is also what the
        // empty and reload rows receive in onBindViewHolder.
        val defaultGoods = Goods()
        val defaultCateNodeInfo = CateNodeInfo()
        defaultCateNodeInfo.cate_id = "0"
        defaultCateNodeInfo.parent_id = "0"
        defaultCateNodeInfo.title = "错误分类"
        defaultGoods.cateNodeInfo = defaultCateNodeInfo
        return defaultGoods
    }

    /**
     * The reload and empty types can only occupy position 0. loadFail is checked first, so it wins
     * even when data exists.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            if (loadFail) {
                return VIEW_TYPE_RELOAD
            }
            if (super.getItemCount() == 0) return VIEW_TYPE_EMPTY
            return getItemVieTypeByData(position)
        } else {
            return getItemVieTypeByData(position)
        }
    }

    /**
     * An item is a header exactly when its cateNodeInfo is non-null.
     */
    private fun getItemVieTypeByData(position: Int): Int {
        val goods = getTrueItemData(position)
        return if (goods.cateNodeInfo == null) VIEW_TYPE_PRODUCT else VIEW_TYPE_CATE_NODE
    }

    private fun notifyGoodsCountChange() {
    }

    /**
     * The view type values only need to differ from each other. TAG labels the sort error log.
     */
    companion object {
        val TAG = MarketProductAdapter::class.java.canonicalName
        const val VIEW_TYPE_EMPTY: Int = 0x13
        const val VIEW_TYPE_PRODUCT: Int = 0x12
        const val VIEW_TYPE_RELOAD: Int = 0x14
        const val VIEW_TYPE_CATE_NODE: Int = 0x15
    }
}
