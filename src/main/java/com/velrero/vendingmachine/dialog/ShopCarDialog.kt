/*
 * Shows Commodity items in a dialog sized from the screen width and passes the adapter's refresh
 * clicks to refreshListener, which is read at click time so it may be set after creation.
 */
package com.velrero.vendingmachine.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrero.vendingmachine.R
import com.velrero.vendingmachine.adapter.ShopCarListAdapter
import com.velrero.vendingmachine.litepal.Commodity
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.utils.dp2px

class ShopCarDialog(context: Context, private val data: List<Commodity>) :
    Dialog(context, R.style.Dialog) {
    /**
     * Looked up on every access, so usable only after setContentView.
     */
    private val rvList: RecyclerView get() = findViewById(R.id.rvList)

    var refreshListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_shop_car_layout)
        val window = getWindow()
        val lp = window?.attributes
        // Screen width minus twice dp2px(40): 1080 with dp2px giving 110 yields 860.
        lp?.width = (context.resources.displayMetrics.widthPixels - dp2px(
            40,
            context
        ) * 2).toInt()

        // Derived from the width, not the height: 1080 × 0.45 gives 486.
        lp?.height = (context.resources.displayMetrics.widthPixels * 0.45).toInt()

        window?.attributes = lp
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.layoutParams = rvList.layoutParams.apply {
            // Over five items fill the fixed height and scroll; otherwise the list wraps its
            // content.
            height = if (data.size > 5) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        val adapter = ShopCarListAdapter(context, OrderingPersonBean()).apply {
            addData(data)
        }
        rvList.adapter = adapter
        // Does nothing when refreshListener is null.
        adapter.setRefreshListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                refreshListener?.invoke()
            }
        })
    }

}
