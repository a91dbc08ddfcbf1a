/*
 * Click listener that ignores every click, while still letting the view take taps.
 */
package com.velrero.vendingmachine

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
