/*
 * Shows one row per category, with the chosen row highlighted, an icon for "must" or "hot"
 * categories and a badge with the shop's saved goods count for that category. A click moves the
 * selection, tells the listener and then redraws every row.
 */
package com.velrero.vendingmachine.adapter

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.ShopDetail
import com.velrero.vendingmachine.utils.SaveCommodityUtils
import com.velrero.vendingmachine.utils.dp2px

class CategoryAdapter(context: Context) : BaseRvAdapter<ShopDetail.ItemsEntity>(context) {

    /**
     * Index of the highlighted row. It starts at the first row and changes only on a click.
     */
    var selectPosition = 0

    override fun getLayoutResourceId(viewType: Int): Int {
        return R.layout.list_item_category_layout
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = data[position]
        holder.setText(data.title, R.id.tv_name)
        holder.itemView.isSelected = position == selectPosition
        holder.itemView.setOnClickListener {
            selectPosition = position
            listener?.onItemClick(position, data)
            // A full redraw is needed so that the row that was selected before is bound again
            // without its highlight.
            notifyDataSetChanged()
        }
        val drawable = when (data.cate_id) {
            "must" -> context.getDrawable(R.mipmap.icon_need)
            "hot" -> context.getDrawable(R.mipmap.icon_hot)
            else -> null
        }
        // setCompoundDrawables needs bounds set by hand. This makes a 16dp square, and the safe
        // call skips categories that have no icon.
        drawable?.bounds = Rect(0, 0, dp2px(16, context).toInt(), dp2px(16, context).toInt())
        holder.getView<TextView>(R.id.tv_name)
            .setCompoundDrawables(drawable, null, null, null)

        val nb = holder.getView<TextView>(R.id.tv_count)
        val totalGoodNum = SaveCommodityUtils.getMarketGoodsCountByCateId(data.shop_id, data.cate_id)
        nb.text = totalGoodNum.toString()
        // The badge is hidden when the count is zero or less.
        nb.visibility = if (totalGoodNum > 0) View.VISIBLE else View.GONE
    }

}
