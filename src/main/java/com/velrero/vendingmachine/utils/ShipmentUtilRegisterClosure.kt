package com.velrero.vendingmachine.utils

internal object ShipmentUtilRegisterClosure : Runnable {
    override fun run() {
        ShipmentUtil.requestRemoteCommand()
    }
}
