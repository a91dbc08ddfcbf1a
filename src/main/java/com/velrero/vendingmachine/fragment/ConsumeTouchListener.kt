/*
 * Shared listener that consumes every touch event, blocking input to whichever view holds it.
 */
package com.velrero.vendingmachine.fragment

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener :View.OnTouchListener{
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // consume touch events
        return true
    }

}
