/*
 * Lists products, each with an image, name, price, struck-through old price, quantity and slot
 * number. Rows can also show a dispensing result looked up by product_id in a map. setResult
 * replaces that map and redraws the whole list. Products without an entry show no result text.
 */
package com.velrero.vendingmachine.adapter

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.model.ProductInfo
import com.velrero.vendingmachine.model.ProductModle
import com.velrero.vendingmachine.utils.loadImage
import com.velrero.vendingmachine.utils.moneyFormat
import com.velrero.vendingmachine.utils.toDoubleValue
import com.velrero.vendingmachine.utils.toIntValue

class ProductAdapter(context: Context) : BaseRvAdapter<ProductModle>(context) {
    /**
     * Keyed by product_id. Its contents are replaced wholesale by setResult, never merged.
     */
    private val mResult = HashMap<String, ProductInfo>()

    /**
     * The map is copied, so later changes to the caller's map do not reach the adapter.
     */
    fun setResult(result: Map<String, ProductInfo>) {
        mResult.clear()
        mResult.putAll(result)
        notifyDataSetChanged()
    }

    override fun getLayoutResourceId(viewType: Int): Int = R.layout.list_item_product_layout
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val modle = data[position]

        loadImage(holder.getView<ImageView>(R.id.iv_image), modle.product_photo)
        holder.getView<TextView>(R.id.tv_content).apply {
            text = modle.product_name
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36F)
        }
        holder.getView<TextView>(R.id.tv_price).apply {
            text = modle.product_price.moneyFormat()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36F)
        }

        holder.getView<TextView>(R.id.tv_old_price).apply {
            val spannable = SpannableString(modle.oldprice.moneyFormat())
            spannable.setSpan(
                    StrikethroughSpan(),
                    0,
                    spannable.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            text = spannable
            //在oldPrice==price或者oldprice为0时隐藏
            visibility = if (TextUtils.equals(modle.product_price,modle.oldprice)||modle.oldprice.toDoubleValue().let { it<=0F }){
                View.GONE
            }else{
                View.VISIBLE
            }
           setTextSize(TypedValue.COMPLEX_UNIT_PX, 36F)
        }

        holder.getView<TextView>(R.id.tv_count).apply {
            text = "${modle.product_number}"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36F)
        }

        holder.getView<TextView>(R.id.tv_location).apply {
            text = "${modle.huodao}号"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36F)
        }


        // The text and error marker are reset first, because rows are recycled and a product
        // without a result must not show the previous row's result.
        holder.getView<TextView>(R.id.tv_result).apply {
            text = ""
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36F)
            holder.getView<View>(R.id.vError).visibility = View.GONE
            mResult[modle.product_id]?.let {
                when {
                    // Any failure takes precedence: the text turns red, shows both counts and
                    // reveals the error marker. Example: success 2 and error 1 give
                    // "出货成功2个，出货失败1个".
                    it.error.toIntValue() > 0 -> {
                        holder.getView<View>(R.id.vError).visibility = View.VISIBLE
                        setTextColor(Color.parseColor("#FF4343"))
                        text = "出货成功${it.success}个，出货失败${it.error}个"
                    }
                    // With no failures but some successes, the text turns grey and shows only the
                    // success count.
                    it.success.toIntValue() > 0 -> {
                        holder.getView<View>(R.id.vError).visibility = View.GONE
                        setTextColor(Color.parseColor("#999999"))
                        text = "出货成功：${it.success}个"
                    }
                    else -> text = ""
                }
            }
        }
    }
}
