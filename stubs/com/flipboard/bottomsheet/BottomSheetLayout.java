/*
 * Stand-in for Flipboard's bottomsheet library (com.flipboard.bottomsheet.BottomSheetLayout), which no registry serves.
 * Written from this app's callers: a FrameLayout that shows one sheet view at its bottom, over its content and a shade,
 * and takes it away again (dismissSheet, or a tap on the shade).
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BottomSheetLayout extends FrameLayout {

    public enum State { HIDDEN, PEEKED, EXPANDED }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    public interface OnSheetDismissedListener {
        void onDismissed(BottomSheetLayout bottomSheetLayout);
    }

    private final Set<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    private final Set<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArraySet<>();
    private final View shade;
    private View sheetView;
    private State state = State.HIDDEN;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade = new View(context);
        shade.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        shade.setOnClickListener(v -> dismissSheet());
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    /** Shows the sheet at its own height (the whole of it, so EXPANDED), replacing any sheet shown before. */
    public void showWithSheetView(View sheetView) {
        if (this.sheetView != null) {
            removeView(this.sheetView);
        } else {
            addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        this.sheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setState(State.EXPANDED);
    }

    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        removeView(shade);
        sheetView = null;
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : dismissedListeners) {
            listener.onDismissed(this);
        }
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    private void setState(State state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (OnSheetStateChangeListener listener : stateListeners) {
            listener.onSheetStateChanged(state);
        }
    }
}
