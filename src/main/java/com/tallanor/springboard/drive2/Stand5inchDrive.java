/*
 * Lazily created singleton that turns payment and vending requests into calls on the command layer
 * it inherits. init must run first with the UI handler, since it starts the writer and handler
 * from DriveCmdBase. Delayed messages coming back through the command handler are dispatched by
 * their what to follow-up status requests or resends. The query methods only read or combine state
 * fields the superclasses keep.
 */
package com.tallanor.springboard.drive2;

import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;
import com.tallanor.springboard.control.TcnShareUseData;

import java.math.BigDecimal;

/**
 * 5寸屏支付板(MDB 板类型 256)：VendProtoControl 调用的入口
 */
public class Stand5inchDrive extends Stand5inchDriveCmd {
    private static Stand5inchDrive instance = null;

    /**
     * synchronized, so threads racing on the first call still share one instance.
     */
    public static synchronized Stand5inchDrive getInstance() {
        if (instance == null) {
            instance = new Stand5inchDrive();
        }
        return instance;
    }

    public void init(Handler handler) {
        start(handler);
    }

    @Override
    protected void onDelayMessage(Message msg) {
        // Each case reissues a request: the three status cases pass false and 3000 with the order
        // string from obj, 5800 resends the JsonObject with arg1 and arg2, and 3601 sends itself
        // with 0; any other what is ignored.
        switch (msg.what) {
            case 2572:
                reqShipStatusDelay(false, 3000, (String) msg.obj);
                break;
            case 2573:
                reqCardStatusDelay(false, 3000, (String) msg.obj);
                break;
            case 5300:
                reqPayoutStatusDelay(false, 3000, (String) msg.obj);
                break;
            case 5800:
                sendJsonCmdWithSlot(msg.arg1, msg.arg2, (JsonObject) msg.obj);
                break;
            case 3601:
                sendCmdWithByte(3601, 0);
                break;
            default:
                break;
        }
    }

    public void setPayBalanceMinus(int cmdType, String amount, String order) {
        // cmdType and order are not used; the amount must parse as a BigDecimal, such as "2.50",
        // or a NumberFormatException is thrown.
        minusPayBalance(new BigDecimal(amount));
    }

    public void setPayBalancePlus(int cmdType, String amount) {
        addPayBalance(new BigDecimal(amount));
    }

    public void payOutCashBalance() {
        // Sends the whole current balance as a plain decimal string, under command type 150 with
        // an empty order.
        sendPayoutCmd(150, "", payBalance.toPlainString());
    }

    public void payOutCashBalanceSlot(int cmdType, String order) {
        sendPayoutCmd(cmdType, order, payBalance.toPlainString());
    }

    public void removePendingPayment(int cmdType, String order) {
        // Cancels the pending payout status check and clears the payout flag and order, whatever
        // order is passed.
        cancelPayoutStatusDelay();
        payingOut = false;
        payoutOrder = null;
    }

    public boolean isPayingOut() {
        return payingOut;
    }

    public void reqCardPay(int slotNo, String amount) {
        // Recorded before sending, so getCardPaySlotNo and isCardPayCancel see the slot while the
        // request is out.
        cardPaySlotNo = slotNo;
        sendReqCardConsumCmd(16, slotNo, TcnShareUseData.getInstance().getPayTime(), amount);
    }

    public void reqCardPayCancel() {
        // cardBusy is cleared first, so isPaying and isCardPayCancel change before the cancel goes
        // out.
        cardBusy = false;
        sendReqCardCancelCmd(16);
    }

    public void reqUploadMDBCardPay(boolean isSuccess, int slotNo, String amount, String extra) {
        // Card and cash uploads share command 17; the second argument tells them apart.
        sendMDBCardOrCashUploadCmd(17, true, isSuccess, slotNo, amount, extra);
    }

    public void reqUploadMDBCashPay(boolean isSuccess, int slotNo, String amount, String extra) {
        sendMDBCardOrCashUploadCmd(17, false, isSuccess, slotNo, amount, extra);
    }

    public boolean isCashPayOpen() {
        return coinEnabled || billEnabled;
    }

    public boolean isPaying() {
        // Any balance above zero counts as paying, even with no card in progress.
        return cardBusy || payBalance.compareTo(BigDecimal.ZERO) > 0;
    }

    public boolean isCardPayPending() {
        return cardSwiping;
    }

    public boolean isCardPayCancel() {
        // Needs both conditions: no card busy and a negative slot number; a slot of 0 or more
        // means not cancelled.
        return !cardBusy && cardPaySlotNo < 0;
    }

    public boolean isNotBusy() {
        return !isBusyOrQuerying();
    }

    public boolean isPayOutFlag() {
        return payingOut;
    }

    public boolean isNo5InchBoard() {
        return !responded;
    }

    public int getCardPaySlotNo() {
        return cardPaySlotNo;
    }

    public void sendCardStatusIfIdle(String order) {
        // The delayed path in onDelayMessage passes false here; this call passes true.
        reqCardStatusDelay(true, 3000, order);
    }

    public void sendShowPageCmdBalance(int page, String slotNo, String order) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("PAGE", page);
        jsonObject.addProperty("SLNUM", slotNo);
        jsonObject.addProperty("ORDER", order);
        // toPlainString keeps exponent notation out of the JSON: a balance of 1E+1 is sent as 10.
        jsonObject.addProperty("BALANCE", payBalance.toPlainString());
        sendJsonCmd(170, jsonObject);
    }

    public void sendShipPayment(int slotNo, String amount, String tradeNo, String payMethod) {
        // payMethod must be an integer string or parseInt throws; 4 and 0 are passed as fixed
        // values.
        sendShip(4, slotNo, 0, Integer.parseInt(payMethod), amount, tradeNo);
    }
}
