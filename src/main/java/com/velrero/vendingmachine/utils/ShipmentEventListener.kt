/*
 * Turns vending-board events into app callbacks or remote-command results. Each event is first
 * logged through onEventLog, and then its event ID picks a branch. For the selection, shipment and
 * error events, the branch checks ShipmentUtil.remoteCommand. When it is null, the local callbacks
 * get ShipmentUtil.logInfo. Otherwise the outcome is uploaded for that command. remoteCommand must
 * therefore hold the current remote job while the board reports on it, and be null during local
 * sales, or results reach the wrong side.
 */
package com.velrero.vendingmachine.utils

import com.velrero.vendingmachine.net.Api
import com.tallanor.springboard.control.TcnVendIF
import com.tallanor.springboard.control.VendEventInfo

/**
* 出货状态监听
*/
internal object ShipmentEventListener : TcnVendIF.VendEventListener {
    override fun VendEvent(info: VendEventInfo) {
        ShipmentUtil.onEventLog?.invoke("事件id:" + info.m_iEventID + ",param1:" + info.m_lParam1 + ",param2:" + info.m_lParam2 + ",param3:" + info.m_lParam3 + ",param4:" + info.m_lParam4 + ",param5:" + info.m_lParam5)
        // Event IDs not listed here are only logged.
        when (info.m_iEventID) {
            15 -> {
                ShipmentUtil.onEventPrint?.invoke("正在出货：货道号->" + info.m_lParam1 + ",商品信息->" + ShipmentUtil.logInfo?.toString())
            }
            280 -> {
                if (ShipmentUtil.remoteCommand == null) {
                    // This branch and the other failure branches follow the same pattern: the
                    // local listener gets false, or false is uploaded for the active remote
                    // command.
                    ShipmentUtil.shipmentResultListener?.invoke(ShipmentUtil.logInfo, false)
                    ShipmentUtil.onEventPrint?.invoke("忙碌：商品信息->${ShipmentUtil.logInfo?.toString()}")
                } else {
                    ShipmentUtil.uploadRemoteCommandResult(false, ShipmentUtil.remoteCommand!!)
                }
            }
            16 -> {
                if (ShipmentUtil.remoteCommand == null) {
                    ShipmentUtil.shipmentResultListener?.invoke(ShipmentUtil.logInfo, true)
                    ShipmentUtil.onEventPrint?.invoke("出货成功：货道号->" + info.m_lParam1 + ",商品信息->" + ShipmentUtil.logInfo?.toString())
                } else {
                    // Of all the branches, this is the only upload that reports true for a remote
                    // command.
                    ShipmentUtil.uploadRemoteCommandResult(true, ShipmentUtil.remoteCommand!!)
                }
            }
            17 -> {
                if (ShipmentUtil.remoteCommand == null) {
                    ShipmentUtil.shipmentResultListener?.invoke(ShipmentUtil.logInfo, false)
                    ShipmentUtil.onEventPrint?.invoke("出货失败：货道号->" + info.m_lParam1 + ",商品信息->" + ShipmentUtil.logInfo?.toString())
                } else {
                    ShipmentUtil.uploadRemoteCommandResult(false, ShipmentUtil.remoteCommand!!)
                }
            }
            19 -> {
                if (ShipmentUtil.remoteCommand == null) {
                    ShipmentUtil.onSelectSlot?.invoke(ShipmentUtil.logInfo, true, null)
                    ShipmentUtil.onEventPrint?.invoke("选货成功：货道号->" + info.m_lParam1 + ",商品信息->" + ShipmentUtil.logInfo?.toString())
                } else {
                    // For a remote command, a successful selection goes straight to shipment
                    // instead of notifying the UI. This is what links requestSelectSlot, called
                    // from RemoteCommandSubscriber, to requestShipment.
                    ShipmentUtil.requestShipment(ShipmentUtil.remoteCommand!!)
                }
            }
            337 -> {
                if (ShipmentUtil.remoteCommand == null) {
                    // m_lParam4 carries the error text, which is passed as the third argument of
                    // onSelectSlot.
                    ShipmentUtil.onSelectSlot?.invoke(ShipmentUtil.logInfo, false, info.m_lParam4)
                    ShipmentUtil.onEventPrint?.invoke("选货失败：货道号->" + info.m_lParam1 + ",错误信息->" + info.m_lParam4 + ",商品信息->" + ShipmentUtil.logInfo?.toString())
                } else {
                    ShipmentUtil.uploadRemoteCommandResult(false, ShipmentUtil.remoteCommand!!)
                }
            }
            20 -> {
                // The toast is shown for both local and remote commands.
                ToastUtil.show("无效货道")
                if (ShipmentUtil.remoteCommand == null) {
                    ShipmentUtil.shipmentResultListener?.invoke(ShipmentUtil.logInfo, false)
                    ShipmentUtil.onEventPrint?.invoke("无效货道：商品信息->${ShipmentUtil.logInfo?.toString()}")
                } else {
                    ShipmentUtil.uploadRemoteCommandResult(false, ShipmentUtil.remoteCommand!!)
                }
            }
            21 -> {
                ToastUtil.show("商品已售完")
                // Unlike the neighbouring failure branches, this one prints nothing through
                // onEventPrint.
                if (ShipmentUtil.remoteCommand == null) {
                    ShipmentUtil.shipmentResultListener?.invoke(ShipmentUtil.logInfo, false)
                } else {
                    ShipmentUtil.uploadRemoteCommandResult(false, ShipmentUtil.remoteCommand!!)
                }
            }
            40 -> {
                ToastUtil.show("串口错误")
                if (ShipmentUtil.remoteCommand == null) {
                    ShipmentUtil.shipmentResultListener?.invoke(ShipmentUtil.logInfo, false)
                    ShipmentUtil.onEventPrint?.invoke("串口错误：商品信息->${ShipmentUtil.logInfo?.toString()}")
                } else {
                    ShipmentUtil.uploadRemoteCommandResult(false, ShipmentUtil.remoteCommand!!)
                }
            }
            371 -> {
                // Only m_lParam1 == 1 counts as open. For example, 0 or 2 both set the door to
                // closed in Api.isDoorOpen and in changeDoorState.
                Api.isDoorOpen = (1 == info.m_lParam1)
                ShipmentUtil.changeDoorState(info.m_lParam1 == 1)
            }
            342 -> {
                ShipmentUtil.onSlotStatusListener?.invoke(info.m_lParam1, info.m_lParam4)
                // Every slot status goes to onSlotStatusListener. Only a status whose text differs
                // from the normal value is uploaded.
                if (info.m_lParam4 != "正常") {
                    ShipmentUtil.uploadSlotStatus(info)
                }
            }
        }
    }
}
