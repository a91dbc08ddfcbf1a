/*
 * Stand-in for the MultipleStatusView library's com.classic.common.MultipleStatusView, which no registry serves.
 * Written from this app's callers: wraps its content children and switches between them and an error text
 * ("tap to retry") built in code.
 */
package com.classic.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The library inflates its loading, empty, error and no-network views from layout resources, while
 * this stub has only a plain error text view built in code.
 */
public class MultipleStatusView extends FrameLayout {

    private TextView errorView;
    private OnClickListener onRetryClickListener;

    public MultipleStatusView(Context context) {
        this(context, null);
    }

    public MultipleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRetryClickListener(OnClickListener onRetryClickListener) {
        this.onRetryClickListener = onRetryClickListener;
    }

    public void showContent() {
        show(false);
    }

    public void showError() {
        if (errorView == null) {
            errorView = new TextView(getContext());
            errorView.setGravity(Gravity.CENTER);
            errorView.setText("加载失败，点击重试");
            errorView.setOnClickListener(v -> {
                if (onRetryClickListener != null) {
                    onRetryClickListener.onClick(v);
                }
            });
            addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        show(true);
    }

    private void show(boolean error) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility((child == errorView) == error ? VISIBLE : GONE);
        }
    }
}
