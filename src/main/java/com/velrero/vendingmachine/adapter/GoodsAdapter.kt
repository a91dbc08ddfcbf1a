/*
 * Shows vending goods as list rows with add and minus buttons sized from the screen width. The
 * per-item counts are stored in SaveCommodityUtils, keyed by shop, product and an orderer id. Each
 * bind reads the stored count back into the row. Both buttons write through SaveCommodityUtils,
 * and on success they rebind the row and fire onCountChangeListener so the caller can refresh
 * totals.
 */
package com.velrero.vendingmachine.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.Goods
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.utils.SaveCommodityUtils
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.loadRoundImage
import com.velrero.vendingmachine.utils.moneyFormat

class GoodsAdapter(context: Context) : BaseRvAdapter<Goods>(context) {

    /**
     * Both sizes are fractions of the screen width in pixels, so a 1080 px wide screen gives 47 px
     * buttons and 30 px margins.
     */
    val btnSize = (context.resources.displayMetrics.widthPixels * 0.044).toInt()
    val margin = (context.resources.displayMetrics.widthPixels * 0.028).toInt()

    /**
     * One bean per adapter, and its orderingPersonId is the key for every count read and write in
     * this adapter.
     */
    private val orderingPersonBean = OrderingPersonBean()

    var onCountChangeListener: (() -> Unit)? = null

    override fun getLayoutResourceId(viewType: Int): Int {
        return R.layout.list_item_product_layout2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        holder.getView<View>(R.id.v_minus).layoutParams.apply {
            width = btnSize
            height = btnSize
        }
        holder.getView<View>(R.id.v_add).layoutParams.apply {
            width = btnSize
            height = btnSize
        }
        // Assigning the mutated params back makes the view pick up the new margins, and the cast
        // expects the row to sit in a RecyclerView.
        holder.itemView.layoutParams = (holder.itemView.layoutParams as RecyclerView.LayoutParams).apply {
            topMargin = margin
            marginStart = margin
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = data[position]
        // A sale_sku of zero or less hides the count controls, and the sold-out label is shown
        // instead.
        val visibility = if (data.sale_sku <= 0) View.GONE else View.VISIBLE
        holder.getView<View>(R.id.v_add).visibility = visibility
        holder.getView<View>(R.id.tv_count).visibility = visibility
        holder.getView<View>(R.id.v_minus).visibility = visibility
        val ivImage = holder.getView<ImageView>(R.id.iv_image)
        ivImage.loadRoundImage(data.productsEntity.photo)
        val tvName = holder.getView<TextView>(R.id.tv_name)
        tvName.text = data.productsEntity.title
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        val tvSoldOut = holder.getView<TextView>(R.id.tv_sold_out)
        tvSoldOut.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        tvSoldOut.visibility = if (data.sale_sku > 0) View.GONE else View.VISIBLE
        val tvPrice = holder.getView<TextView>(R.id.tv_price)
        val spannableString = SpannableString(data.productsEntity.oldprice.moneyFormat())
        // Only the first character of the formatted price gets the span, at 26 dp because of the
        // true flag, while the rest of the price uses 28 px.
        spannableString.setSpan(
            AbsoluteSizeSpan(26, true),
            0,
            1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvPrice.text = spannableString
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        val tvMinus = holder.getView<View>(R.id.v_minus)
        tvMinus.setOnClickListener {
            minusCommodity(data, holder)
        }


        holder.getView<View>(R.id.v_add).setOnClickListener {
            addCommodity(data, tvMinus, holder)
        }

        // Reading the stored count on every bind keeps the number in step after notifyItemChanged
        // or recycling.
        val totalGoodNum = SaveCommodityUtils.getTotalGoodNum(
            data.shop_id, data.productId,
            orderingPersonBean.orderingPersonId
        )

        val tvNum = holder.getView<TextView>(R.id.tv_count)
        tvNum.text = totalGoodNum.toString()
        tvNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f)
        // This overrides the stock-based visibility for minus and count, hiding them while nothing
        // is chosen even if stock remains; add keeps its earlier visibility.
        val isShow: Int = if (totalGoodNum > 0) View.VISIBLE else View.GONE
        tvMinus.visibility = isShow
        tvNum.visibility = isShow
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position, data)
        }
    }

    /**
     * On success the row rebinds, which rereads the count and hides minus once it reaches zero.
     */
    private fun minusCommodity(data: Goods, holder: BaseViewHolder) {
        if (SaveCommodityUtils.minusCommodity(
                data, data.name,
                orderingPersonBean.orderingPersonId
            )
        ) {
            // adapterPosition is negative when the holder is no longer bound to a position, so
            // notifying is skipped then.
            if (holder.adapterPosition >= 0)
                notifyItemChanged(holder.adapterPosition)
            onCountChangeListener?.invoke()
        }
    }

    private fun addCommodity(
        data: Goods,
        tvMinus: View,
        holder: BaseViewHolder
    ) {
        // The add is rejected when stock is below the stored count plus one: with sale_sku 3 and 3
        // already stored, 3 < 4 shows the toast. This lookup uses shop and product_id only,
        // without the orderer id.
        if (data.sale_sku < SaveCommodityUtils.getGoodsNum(
                data.shop_id,
                data.product_id
            ) + 1
        ) {
            ToastUtil.show(R.string.库存不足)
            return
        }
        if (SaveCommodityUtils.addCommodity(
                data, "", data.name,
                orderingPersonBean.orderingPersonId
            )
        ) {
            if (holder.adapterPosition >= 0)
                notifyItemChanged(holder.adapterPosition)
            onCountChangeListener?.invoke()
        }
    }

}
