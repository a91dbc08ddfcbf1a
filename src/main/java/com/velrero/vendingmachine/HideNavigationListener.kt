/*
 * Reapplies the given system UI flags to decorView whenever a change reports the fullscreen bit
 * cleared, and logs every change it receives.
 */
package com.velrero.vendingmachine

import android.util.Log
import android.view.View

class HideNavigationListener internal constructor(
        private val decorView: View,
        private val uiOption: Int
) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        Log.e("TAG", "hideNavigation: ")
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.systemUiVisibility = uiOption
        }
    }
}
