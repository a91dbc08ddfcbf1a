/*
 * Shows one image per product in a row. A tap reports the position and item to the listener, and
 * every item except the last gets a gap after it.
 */
package com.velrero.vendingmachine.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.Data_WaiMai_ShopDetail
import com.velrero.vendingmachine.utils.loadImage

class HomeProductAdapter(context: Context) : BaseRvAdapter<Data_WaiMai_ShopDetail.DetailEntity>(context) {

    override fun getLayoutResourceId(viewType: Int): Int {
        return R.layout.list_item_image_layout
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val data = data[position]
        val ivImage = holder.getView<ImageView>(R.id.iv_image)
        ivImage.loadImage(data.photo)
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position, data)
        }
        // The cast expects the item to sit in a RecyclerView. The gap is 3% of screen width, for
        // example 1080 × 0.03 = 32.4, which truncates to 32px. It is set on every bind so that
        // recycled views get the last item's zero margin reset.
        holder.itemView.layoutParams =
            (holder.itemView.layoutParams as RecyclerView.LayoutParams).apply {
                marginEnd =
                if (position == itemCount - 1) 0 else (context.resources.displayMetrics.widthPixels * 0.03).toInt()
            }
    }

}
