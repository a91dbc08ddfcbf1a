/*
 * Runnable wrapping one log entry; running it hands that entry to ShipmentUtil.requestShipment.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.LogData
import com.velrero.vendingmachine.utils.ShipmentUtil

internal class RequestShipmentTask(private val log: LogData.LogBean) : Runnable {
    override fun run() {
        ShipmentUtil.requestShipment(log)
    }
}
