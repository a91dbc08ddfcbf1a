/*
 * Lists the commodities in a shopping cart, one row per Commodity, showing its name, total price,
 * count, attribute and, for discounted items, a struck-through original price. The plus and minus
 * buttons change the stored cart through SaveCommodityUtils for the current ordering person. They
 * then fire the optional refresh listener, so the owner can reload data and redraw.
 */
package com.velrero.vendingmachine.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velrero.vendingmachine.R;
import com.velrero.vendingmachine.litepal.Commodity;
import com.velrero.vendingmachine.model.OrderingPersonBean;
import com.velrero.vendingmachine.utils.NumberFormatUtils;
import com.velrero.vendingmachine.utils.SaveCommodityUtils;
import com.velrero.vendingmachine.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ShopCarListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int VIEW_TYPE_NORMAL = 0x12;
    private static final int VIEW_TYPE_FOOTER = 0x13;
    private ArrayList<Commodity> data;
    private final LayoutInflater layoutInflater;
    private OrderingPersonBean orderingPersonBean;
    private double totalPackagePrice;
    private View.OnClickListener refreshListener;

    public void setRefreshListener(View.OnClickListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public ShopCarListAdapter(Context context, OrderingPersonBean orderingPersonBean) {
        layoutInflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        this.orderingPersonBean = orderingPersonBean;
    }

    public void setTotalPackagePrice(double totalPackagePrice) {
        this.totalPackagePrice = totalPackagePrice;
    }

    /**
     * 追加数据
     *
     * @param data 数据源
     */
    public void addData(List<Commodity> data) {
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
    }


    /**
     * 设置数据
     *
     * @param data 数据源
     */
    public void setData(List<Commodity> data) {
        // Replaces the contents instead of appending. A null or empty list leaves the cart empty,
        // and no notify call is made here.
        this.data.clear();
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
    }

    public void clearData() {
        data.clear();
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any viewType other than VIEW_TYPE_NORMAL gets the footer layout.
        if (viewType== VIEW_TYPE_NORMAL){
            view = layoutInflater.inflate(R.layout.list_item_shop_car_layout, parent, false);
        }else {
            view = layoutInflater.inflate(R.layout.list_item_shop_car_footer_layout, parent, false);
        }
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position)==VIEW_TYPE_NORMAL){
            // The adapter position is used directly as the index into data.
            Commodity inner = data.get(position);

            holder.setText(inner.getSpec_name(), R.id.tv_name);
            holder.setText(NumberFormatUtils.getInstance().format(inner.getTotalPrice()),R.id.tv_product_price);
            holder.setText("" + inner.getCount(),R.id.tv_number);
            holder.setText("" + inner.getAttr_name(),R.id.tv_speciafication);

            // The lambdas capture this row's Commodity. Rebinding the holder replaces them, so a
            // recycled row acts on its new item.
            holder.setOnClickListener(R.id.tv_add, v -> {
                // Stock is enough only if sale_sku covers the stored count plus one. With sale_sku
                // 5 and 5 already stored, 5 >= 6 is false, so a toast shows and nothing changes.
                // With 4 stored, 5 >= 5 passes.
                boolean isStockEnough = inner.getSale_sku() >= SaveCommodityUtils.getGoodsNum(inner.getShop_id(), inner.getProduct_id()) + 1;
                if (!isStockEnough) {
                    ToastUtil.show(R.string.库存不足);
                    return;
                }
                // The displayed number does not change here. The new count appears only after the
                // refresh listener causes the data to be reset and rebound.
                SaveCommodityUtils.addExistedCommodity(inner, orderingPersonBean.getOrderingPersonId());
                doNotification();
            });
            // Only the exact string "1" counts as discounted. Any other value, including null,
            // hides the old price.
            if ("1".equals(inner.getIs_discount())) {
                holder.setVisibility(View.VISIBLE, R.id.tv_old_price);
                String oldText = NumberFormatUtils.getInstance().format(inner.getOriginTotalPrice());
                SpannableString mSpannableString = new SpannableString(oldText);
                // The strike covers the whole formatted string, from 0 to its length.
                mSpannableString.setSpan(new StrikethroughSpan(), 0, mSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.setText(mSpannableString,R.id.tv_old_price);

            } else {
                holder.setVisibility(View.GONE, R.id.tv_old_price);
            }
            // No lower-bound check is made here. Whatever happens at a count of one is left to
            // minusExistedCommodity.
            holder.setOnClickListener(R.id.tv_minus, v -> {
                SaveCommodityUtils.minusExistedCommodity(inner, orderingPersonBean.getOrderingPersonId());
                doNotification();
            });
        }else {
            holder.setText(NumberFormatUtils.getInstance().format(totalPackagePrice),R.id.tv_total_package_price);
        }
    }

    private void doNotification() {
        if (refreshListener != null) {
            // The listener is reused as a plain callback and receives null instead of a clicked
            // view.
            refreshListener.onClick(null);
        }
    }

    @Override
    public int getItemCount() {
        if (data==null||data.size()==0){
            return 0;
        }
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMAL;
    }
}
