/*
 * Callback for a shipment result. A null log entry fails the page and finishes OrderActivity two
 * seconds later; otherwise the log id and the shipped flag go to modifyLog.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.LogData
import com.velrero.vendingmachine.utils.ToastUtil

internal class ShipmentResultListener(private val activity: OrderActivity) : Function2<LogData.LogBean?, Boolean, Unit> {

    override fun invoke(bean: LogData.LogBean?, shipped: Boolean) {
        if (bean == null) {
            activity.changeState(OrderActivity.PAGE_STATE_FAIL)
            ToastUtil.show("出现未知错误，请联系售后")
            activity.handler.postDelayed({ activity.finish() }, 2000L)
        } else {
            activity.modifyLog(bean.log_id, shipped)
        }
    }

}
