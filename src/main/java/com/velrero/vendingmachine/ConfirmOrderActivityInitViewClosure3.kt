package com.velrero.vendingmachine

import android.view.View

internal object ConfirmOrderActivityInitViewClosure3 : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
