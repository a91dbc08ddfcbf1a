/*
 * Callback taking a log entry, a shipment flag and a message, and the message is never read. A
 * null entry fails the page and finishes OrderActivity after two seconds. Otherwise it calls
 * doShipment when shipment is needed, or else passes the log id with false to modifyLog.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.LogData
import com.velrero.vendingmachine.utils.ToastUtil

internal class SelectSlotListener(val activity: OrderActivity) : Function3<LogData.LogBean?, Boolean, String?, Unit> {

    override fun invoke(bean: LogData.LogBean?, needShipment: Boolean, message: String?) {
        if (bean == null) {
            activity.changeState(OrderActivity.PAGE_STATE_FAIL)
            ToastUtil.show("出现未知错误，请联系售后")
            activity.handler.postDelayed({ activity.finish() }, 2000L)
        } else if (needShipment) {
            activity.doShipment(bean, 2000L)
        } else {
            activity.modifyLog(bean.log_id, false)
        }
    }

}
