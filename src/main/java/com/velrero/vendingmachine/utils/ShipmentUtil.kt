/*
 * Drives vending-machine dispensing and slot selection through the TcnVendIF singleton, and
 * reports machine state to the server through HttpUtils. Local orders (LogData.LogBean) and remote
 * commands (CommandInfo.CommandBean) both end in reqShip or reqSelectSlotNo. A local request is
 * refused while remoteCommand is non-null, and the order it handles is kept in logInfo. Calling
 * register attaches ShipmentEventListener and schedules RequestRemoteCommandTask on the
 * main-looper handler; unregister cancels that handler's pending work and detaches the listener.
 * Network calls run on the io scheduler and deliver results on the main thread.
 */
package com.velrero.vendingmachine.utils

import android.os.Handler
import android.os.Looper

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.CommandInfo
import com.velrero.vendingmachine.model.LogData
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.tallanor.springboard.control.TcnVendIF
import com.tallanor.springboard.control.VendEventInfo
import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject
import org.reactivestreams.Subscription

object ShipmentUtil {
    /**
     * Callbacks are nullable and invoked with ?., so an event for an unset callback is silently
     * dropped.
     */
    var onSelectSlot: ((LogData.LogBean?, Boolean, String?) -> Unit)? = null
    var onEventPrint: ((String) -> Unit)? = null
    var onEventLog: ((String) -> Unit)? = null
    var onSlotStatusListener: ((Int, String) -> Unit)? = null
    /**
     * Receives an order and whether it dispensed; this file calls it only with false, when a
     * remote command blocks a local order.
     */
    var shipmentResultListener: ((LogData.LogBean?, Boolean) -> Unit)? = null

    /**
     * Bound to the main looper, so posted tasks run on the UI thread, and unregister can cancel
     * them all at once.
     */
    internal val mHandler = Handler(Looper.getMainLooper())
    /**
     * 5 * 1000 ms = 5000 ms delay before the first remote-command poll after register.
     */
    internal val SCAN_DURATION = (5 * 1000L)
    /**
     * While non-null, the local requestShipment and requestSelectSlot overloads refuse to touch
     * the hardware.
     */
    internal var remoteCommand: CommandInfo.CommandBean? = null
    /**
     * Latest local order passed to a request method, kept even when the request is refused.
     */
    internal var logInfo: LogData.LogBean? = null
    private val listener: TcnVendIF.VendEventListener = ShipmentEventListener


    /**
     * 上传出货失败信息到服务端
     */
    internal fun uploadSlotStatus(eventInfo: VendEventInfo) {
        // The event's first param is sent as the slot (huodao), its fourth as err_code, and all
        // five params are joined into intro.
        val jsonData = JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId)
                .put("err_code", eventInfo.m_lParam4)
                .put("theme", null)
                .put("intro", "param1:${eventInfo.m_lParam1},param2:${eventInfo.m_lParam2},param3:${eventInfo.m_lParam3},param4:${eventInfo.m_lParam4},param5:${eventInfo.m_lParam5},")
                .put("huodao", eventInfo.m_lParam1)
                .toString()
        HttpUtils.postWithObserver("client/machine/index/error_log", jsonData)
                .map(UploadResultConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SlotStatusUploadSubscriber())
    }

    /**
     * 改变门状态
     */
    internal fun changeDoorState(isOpen: Boolean) {
        val jsonData = JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId)
                .put("status", if (isOpen) 1 else 0)
                .toString()
        HttpUtils.postWithObserver("client/machine/index/door",
                        jsonData)
                .map(object : GsonConvertForRx<BaseResponse<Any>>() {})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : FlowableSubscriber<BaseResponse<Any>> {
                    override fun onSubscribe(s: Subscription) {
                        // Requests without limit so the single response is delivered at once.
                        s.request(Long.MAX_VALUE)
                    }

                    override fun onNext(t: BaseResponse<Any>?) {
                    }

                    // A failed door update is only logged and reported to Bugly, with no retry.
                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        t?.let { CrashReport.postCatchedException(it) }
                    }

                    override fun onComplete() {

                    }

                })
    }


    fun requestShipment(log: LogData.LogBean) {
        // Remote commands take priority: the order is reported as failed, and no request reaches
        // the hardware.
        if (remoteCommand != null) {
            logInfo = log
            shipmentResultListener?.invoke(log, false)
            onEventPrint?.invoke("出货失败：有远程命令在执行,商品信息->${logInfo?.toString()},远程命令：${remoteCommand}")
            return
        }
        //出货类型
        val type = "16"
        val time = "0.1"
        val huodao = log.huodao.toIntValue()
        logInfo = log
        // The last argument joins log_id and the current millis, e.g. log_id 42 at millis 1000
        // gives "421000", so repeated requests for one order get distinct ids.
        TcnVendIF.getInstance().reqShip(huodao, type, time, "${log.log_id}${System.currentTimeMillis()}")
    }

    /**
     * Unlike the local overload, this one skips the remoteCommand check and leaves logInfo
     * unchanged.
     */
    internal fun requestShipment(log: CommandInfo.CommandBean) {
        //出货类型
        val type = "16"
        val time = "0.1"
        val huodao = log.huodao.toIntValue()
        TcnVendIF.getInstance().reqShip(huodao, type, time, "${log.log_id}${System.currentTimeMillis()}")
    }

    fun requestSelectSlot(log: LogData.LogBean) {
        // Same guard as requestShipment: with a remote command pending, the selection is reported
        // as a failed shipment.
        if (remoteCommand != null) {
            logInfo = log
            shipmentResultListener?.invoke(log, false)
            onEventPrint?.invoke("出货失败：有远程命令在执行,商品信息->${logInfo?.toString()},远程命令：${remoteCommand}")
            return
        }
        val huodao = log.huodao.toIntValue()
        logInfo = log
        TcnVendIF.getInstance().reqSelectSlotNo(huodao)
    }

    /**
     * Remote variant with no guard and no logInfo update.
     */
    fun requestSelectSlot(log: CommandInfo.CommandBean) {
        val huodao = log.huodao.toIntValue()
        TcnVendIF.getInstance().reqSelectSlotNo(huodao)
    }

    /**
     * 获取远程命令
     */
    fun requestRemoteCommand() {
        val jsonData = JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId)
                .toString()
        // The response is parsed by RemoteCommandConverter and handled by RemoteCommandSubscriber
        // on the main thread.
        HttpUtils.postWithObserver("client/machine/index/get_commond", jsonData)
                .map(RemoteCommandConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RemoteCommandSubscriber())
    }

    /**
     * 上报远程命令执行后的状态
     */
    internal fun uploadRemoteCommandResult(isSuccess: Boolean, log: CommandInfo.CommandBean) {
        val jsonData = JSONObject()
                .put("machine_id", Api.machineId)
                .put("log_id", log.log_id)
                .put("status", if (isSuccess) "1" else "2")
                .toString()
        HttpUtils.postWithObserver("client/machine/index/change_commond", jsonData)
                .map(UploadResultConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CommandResultUploadSubscriber(isSuccess, log))
    }

    fun register() {
        TcnVendIF.getInstance().registerListener(listener)
        // The first remote-command poll runs SCAN_DURATION after registration.
        mHandler.postDelayed(RequestRemoteCommandTask, SCAN_DURATION)
    }

    fun unregister() {
        // A null token removes every callback and message on mHandler, which includes any pending
        // remote-command poll.
        mHandler.removeCallbacksAndMessages(null)
        TcnVendIF.getInstance().unregisterListener(listener)
    }
}
