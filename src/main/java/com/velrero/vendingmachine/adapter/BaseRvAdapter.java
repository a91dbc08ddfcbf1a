/*
 * Shared base for RecyclerView adapters that keep their items in an internal list and create every
 * row as a BaseViewHolder. Subclasses pick a layout per view type through getLayoutResourceId and
 * bind the rows themselves. The three listener slots are only stored here, for subclasses to call.
 */
package com.velrero.vendingmachine.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class  BaseRvAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    protected final LayoutInflater inflater;
    protected final List<T> data;
    protected BaseListener<T> listener;
    protected ItemEventListener<T> eventListener;
    protected ActionListener<T> actionListener;

    public void setActionListener(ActionListener<T> actionListener) {
        this.actionListener = actionListener;
    }

    public BaseRvAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
        this.context = context;
        data = new ArrayList<>();
    }

    /**
     * 追加数据
     *
     * @param data 数据源
     */
    public void addData(List<T> data) {
        // A null or empty list is ignored. Nothing here notifies the RecyclerView, so callers must
        // refresh it after adding or clearing.
        if (data != null && !data.isEmpty()) {
            this.data.addAll(data);
        }
    }

    public void clearData() {
        data.clear();
    }

    /**
     * The field is declared down here but still assigned in the constructor, like the other final
     * fields.
     */
    protected final Context context;

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = getLayoutResourceId(viewType);
        // An inflate failure is logged with the concrete adapter's class name and then rethrown
        // unchanged, so the crash still happens but names the subclass at fault.
        try {
            View itemView = inflater.inflate(layoutId, parent, false);
            BaseViewHolder holder = new BaseViewHolder(itemView);
            return holder;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CRASH", "onCreateViewHolder: " + getClass().getCanonicalName());
            throw e;
        }

    }

    /**
     * Returns the layout to inflate for the given viewType from getItemViewType.
     */
    public abstract int getLayoutResourceId(int viewType);


    /**
     * 点击事件监听
     */
    public void setOnItemClickListener(BaseListener<T> listener){
        this.listener =listener;
    }

    /**
     * 自定义事件监听
     */
    public void setOnItemEventListener(ItemEventListener<T> listener){
        this.eventListener =listener;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }


}
