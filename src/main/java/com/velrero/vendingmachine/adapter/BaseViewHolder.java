/*
 * RecyclerView holder that finds child views of its item layout by id and caches them, with
 * shortcuts for setting text, click listeners and visibility. Every shortcut goes through getView,
 * so each id is searched for only once per holder.
 */
package com.velrero.vendingmachine.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * 存放view的容器
     */
    private SparseArray<View> views;

    public BaseViewHolder(View itemView) {
        super(itemView);
        views = new SparseArray<>();
    }

    /**
     * 通过id获取view
     *
     * @param viewId 指定的id
     * @return 转换后的view
     */
    public <T extends View> T getView(int viewId) {
        // On a cache hit no findViewById walk of the item layout is done again.
        View v = views.get(viewId);
        if (v == null) {
            v = itemView.findViewById(viewId);
            // An id missing from this item's layout throws rather than handing null to the caller.
            if (v == null)
                throw new IllegalArgumentException("找不到view:" + viewId);
            views.put(viewId, v);
        }
        // Unchecked cast: asking for the wrong view type fails with ClassCastException where the
        // result is assigned.
        return (T) v;
    }

    /**
     * 设置text
     *
     * @param text   字符
     * @param viewId textViewId
     */
    public void setText(String text, int viewId) {
        TextView v = getView(viewId);
        v.setText(text);
    }

    /**
     * The int goes to TextView.setText(int), which reads it as a string resource id, not a number
     * to show.
     */
    public void setText(int text, int viewId) {
        TextView v = getView(viewId);
        v.setText(text);
    }

    public void setText(CharSequence text, int viewId) {
        TextView v = getView(viewId);
        v.setText(text);
    }


    /**
     * 设置控件的点击事件
     *
     * @param viewId   控件id
     * @param listener 事件监听
     */
    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }

    /**
     * 设置控件的可视性
     *
     * @param visibility 可视性
     * @param viewId     控件id
     */
    public void setVisibility(int visibility, int viewId) {
        getView(viewId).setVisibility(visibility);
    }
}
