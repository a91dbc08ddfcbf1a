/*
 * Bridges the vending screens and the board driver. Request methods record which slot is waiting
 * for an answer and pass the request to VendProtoControl. Replies come back as Handler messages on
 * the main thread and are turned into numbered VendEventInfo events for every registered listener.
 * init must run before any request, because it creates the Handler and hands it to the driver;
 * deInit marks the service stopped and clears the driver's handlers. The three pending-slot fields
 * are the shared state: each is set by its request, cleared by the matching reply, and used to
 * send a failure event when the driver reports no answer.
 */
package com.tallanor.springboard.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tallanor.springboard.drive.GroupManager;
import com.tallanor.springboard.drive.MsgToSend;
import com.tallanor.springboard.drive.VendProtoControl;
import com.tallanor.springboard.log.LogUtil;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用使用的售货机接口：把出货、选货、查货道的请求交给 VendProtoControl，
 * 并把驱动发给界面的消息翻译成 VendEventInfo 事件：
 * 15 出货中，16 出货成功，17 出货失败，19 选货成功，20 无效货道，337 选货失败，
 * 40 串口错误，280 忙碌，342 货道状态("正常"或故障)，371 门状态。
 */
public class TcnVendIF {
    /**
     * Created lazily under the class lock in getInstance; null until first use.
     */
    private static TcnVendIF instance = null;

    public interface VendEventListener {
        void VendEvent(VendEventInfo info);
    }

    /**
     * notifyEvent walks a snapshot, so a listener may register or unregister while handling an
     * event without disturbing delivery of that event.
     */
    private final CopyOnWriteArrayList<VendEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * volatile, so isServiceRunning sees the latest init or deInit from any thread.
     */
    private volatile boolean serviceRunning = false;
    /** 等待结果的货道：超时时由这里补发失败事件 */
    private int selectingSlot = -1;
    /**
     * As with selectingSlot, -1 means nothing is pending; onUiMessage treats only positive values
     * as a waiting slot.
     */
    private int shippingSlot = -1;
    private int queryingSlot = -1;
    /**
     * Null until init, which builds it on the main looper so every driver message is handled on
     * the main thread.
     */
    private Handler uiHandler = null;

    public static synchronized TcnVendIF getInstance() {
        if (instance == null) {
            instance = new TcnVendIF();
        }
        return instance;
    }

    /**
     * 由 VendService 在主线程调用：解锁并按设置初始化驱动板
     */
    public void init() {
        TcnShareUseData data = TcnShareUseData.getInstance();
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onUiMessage(msg);
            }
        };
        VendProtoControl.getInstance().setUnlocked(true);
        // Only the two board types and the two group maps come from the settings; the other four
        // arguments are passed as null.
        VendProtoControl.getInstance().initialize(data.getBoardType(), data.getBoardTypeSecond(), null, null,
                data.getSerPortGroupMapFirst(), data.getSerPortGroupMapSecond(), null, null, uiHandler);
        // Set only after initialize returns, so isServiceRunning is false until setup is done.
        serviceRunning = true;
    }

    public void deInit() {
        serviceRunning = false;
        VendProtoControl.getInstance().clearHandlers();
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    public void registerListener(VendEventListener listener) {
        // The contains check keeps a listener from being added twice, so each listener receives
        // each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(VendEventListener listener) {
        listeners.remove(listener);
    }

    public void reqShip(int slotNo, String payMethod, String amount, String tradeNo) {
        // Recorded before the request goes out, so a busy, serial-error or no-answer message that
        // arrives next can name this slot. Unlike select and query, the slot is not checked
        // against the groups. amount and tradeNo swap places in the call below.
        shippingSlot = slotNo;
        VendProtoControl.getInstance().shipSlot(slotNo, payMethod, tradeNo, amount);
    }

    public void reqSelectSlotNo(int slotNo) {
        // A slot with no board group gets event 20 at once, on the caller's thread, and nothing is
        // sent to the driver.
        if (GroupManager.getInstance().findGroupBySlot(slotNo) == null) {
            notifyEvent(20, slotNo, -1, null, "无效货道");
            return;
        }
        selectingSlot = slotNo;
        VendProtoControl.getInstance().requestSelectSlot(slotNo);
    }

    public void reqQuerySlotStatus(int slotNo) {
        if (GroupManager.getInstance().findGroupBySlot(slotNo) == null) {
            // Sent as event 342 with -1 in place of a status code, the same event a real status
            // reply produces.
            notifyEvent(342, slotNo, -1, null, "无效货道");
            return;
        }
        queryingSlot = slotNo;
        VendProtoControl.getInstance().querySlotExists(slotNo);
    }

    public void LoggerDebug(String tag, String msg) {
        LogUtil.getInstance().debug(tag, msg);
    }

    private void onUiMessage(Message msg) {
        // Any what from 120 to 130 is a ship result, with arg1 the slot and arg2 the stage; other
        // arg2 values raise no event. Example: what 125, arg1 7, arg2 2 clears shippingSlot and
        // sends event 16 for slot 7.
        if (msg.what >= 120 && msg.what <= 130) {
            // 出货结果：arg2 1 出货中，2 成功，3 失败
            int errCode = (msg.obj instanceof MsgToSend) ? ((MsgToSend) msg.obj).getErrCode() : 0;
            if (1 == msg.arg2) {
                notifyEvent(15, msg.arg1, errCode, msg.obj, null);
            } else if (2 == msg.arg2 || 3 == msg.arg2) {
                // Cleared on both success and failure, so a later no-answer message cannot fail a
                // finished shipment a second time.
                shippingSlot = -1;
                notifyEvent(2 == msg.arg2 ? 16 : 17, msg.arg1, errCode, msg.obj, null);
            }
            return;
        }
        switch (msg.what) {
            case 150:
                // what 150 becomes event 19. Clearing selectingSlot keeps a later 500 message from
                // reporting a second, failed result for the same selection.
                selectingSlot = -1;
                notifyEvent(19, msg.arg1, 0, null, null);
                break;
            case 151:
                selectingSlot = -1;
                notifyEvent(337, msg.arg1, -1, null, "选货失败");
                break;
            case 191:
                queryingSlot = -1;
                // arg2 is passed on as the status code: 0 gives the normal text, and any other
                // value is appended to the fault text, so arg2 3 gives text ending in :3.
                notifyEvent(342, msg.arg1, msg.arg2, msg.obj, 0 == msg.arg2 ? "正常" : "故障:" + msg.arg2);
                break;
            case 240:
                notifyEvent(371, msg.arg1, 0, null, null);
                break;
            case 180:
                // The busy event names shippingSlot, which is -1 when no shipment is pending; the
                // board's code from arg1 goes in param2.
                notifyEvent(280, shippingSlot, msg.arg1, null, "忙碌");
                break;
            case 102:
                // Serial errors also name shippingSlot, or -1 when nothing is waiting.
                notifyEvent(40, shippingSlot, -1, null, "串口错误");
                break;
            // Only the first branch whose arg1 matches and whose slot is pending fires; each
            // branch pairs two arg1 values with one kind of request. Example: arg1 103 with
            // queryingSlot 5 sends event 342 for slot 5 and clears it, while with queryingSlot -1
            // nothing is sent.
            case 500:
                // 无应答：补发等待中的选货、查询、出货的失败事件
                if ((0 == msg.arg1 || 109 == msg.arg1) && selectingSlot > 0) {
                    notifyEvent(337, selectingSlot, -1, null, "无应答");
                    selectingSlot = -1;
                } else if ((1 == msg.arg1 || 103 == msg.arg1) && queryingSlot > 0) {
                    notifyEvent(342, queryingSlot, -1, null, "无应答");
                    queryingSlot = -1;
                } else if ((102 == msg.arg1 || 107 == msg.arg1) && shippingSlot > 0) {
                    notifyEvent(17, shippingSlot, -1, null, "无应答");
                    shippingSlot = -1;
                }
                break;
            case 505:
                // what 505 fails any pending shipment, whatever arg1 holds.
                if (shippingSlot > 0) {
                    notifyEvent(17, shippingSlot, -1, null, "无应答");
                    shippingSlot = -1;
                }
                break;
            default:
                break;
        }
    }

    private void notifyEvent(int eventId, int param1, int param2, Object param3, String param4) {
        // Listeners run on the calling thread, which is the main thread for driver replies and the
        // requester's thread for invalid-slot events. All listeners share one VendEventInfo, so a
        // field one listener changes is seen by the next.
        VendEventInfo info = new VendEventInfo(eventId, param1, param2, param3, param4);
        for (VendEventListener listener : listeners) {
            listener.VendEvent(info);
        }
    }
}
