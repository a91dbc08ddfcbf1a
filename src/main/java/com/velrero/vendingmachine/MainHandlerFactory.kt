/*
 * Creates a new Handler on the main Looper at each call, so posted work runs on the UI thread.
 */
package com.velrero.vendingmachine

import android.os.Handler
import android.os.Looper

internal object MainHandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }

}
