/*
 * Runnable that starts one remote-command poll each time it runs.
 */
package com.velrero.vendingmachine.utils

internal object RequestRemoteCommandTask : Runnable {
    override fun run() {
        ShipmentUtil.requestRemoteCommand()
    }
}
