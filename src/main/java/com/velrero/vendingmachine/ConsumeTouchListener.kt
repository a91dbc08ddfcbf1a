/*
 * Logs each touch and returns true, so the view it is attached to consumes every touch event.
 */
package com.velrero.vendingmachine

import android.util.Log
import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        Log.e("orderActivity", "hideNavigation: ")
        return true
    }
}
