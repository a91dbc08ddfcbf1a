/*
 * Bridges an MDB cash device between a serial port, the MdbProtocol singleton and a UI Handler.
 * start() registers SerialDataHandler with SerialPortController and opens the port. Bytes that
 * port posts (what 80) are turned into a hex string and given to MdbProtocol.protocolAnalyse.
 * start() also runs MdbThread, whose looper hosts MdbMessageHandler, the Handler that MdbProtocol
 * is initialised with. That handler relays protocol events to the UI handler, under the same or a
 * remapped code, or calls back into MdbProtocol on the MDB thread. The public methods delegate
 * directly to MdbProtocol.
 */
package com.tallanor.springboard.mdb;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.drive.MsgToSend;
import com.tallanor.springboard.drive.ReplyInfo;
import com.tallanor.springboard.drive.TextUtil;
import com.tallanor.springboard.log.LogUtil;

import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MDB 收款设备控制.
 *
 */

public class MdbControl {
    /**
     * Lazily created shared instance; getInstance is synchronized so two threads calling it first
     * still get one object.
     */
    private static MdbControl instance = null;

    public static synchronized MdbControl getInstance() {
        if(instance == null) {
            instance = new MdbControl();
        }
        return instance;
    }

    /**
     * Assigned only in MdbThread.onLooperPrepared, so it is null until the MDB thread's looper is
     * running; volatile so other threads see the assignment, and sendMessageDelayed drops messages
     * while it is null.
     */
    private volatile Handler threadHandler = null;
    /**
     * Set by start(); sendMessage silently drops every UI notification until then.
     */
    private volatile Handler uiHandler = null;

    //MDB 处理线程.
    public class MdbThread extends HandlerThread {

        /**
         * Construction values held only until onLooperPrepared passes them, with the stored pay
         * time, to MdbProtocol.init; -1 and null are the defaults when nothing is given.
         */
        int payMode = -1;
        BigDecimal maxAmount = null;
        BigDecimal minAmount = null;
        int coinLimit = -1;
        int paperLimit = -1;

        public MdbThread(int payMode, BigDecimal maxAmount, BigDecimal minAmount, int coinLimit, int paperLimit, String name) {
            super(name);

            this.payMode = payMode;
            this.maxAmount = maxAmount;
            this.minAmount = minAmount;
            this.coinLimit = coinLimit;
            this.paperLimit = paperLimit;
        }

        @Override
        protected void onLooperPrepared() {
            // The no-argument Handler binds to the looper of the current thread, which here is
            // this HandlerThread, so every message MdbProtocol posts is handled on the MDB thread.
            // It must exist before init, which receives it.
            threadHandler = new MdbMessageHandler();
            //初始化
            MdbProtocol.getInstance().init(threadHandler, payMode, maxAmount, minAmount, coinLimit, paperLimit, TcnShareUseData.getInstance().getPayTime());
            super.onLooperPrepared();
        }

        /**
         * The overrides from here down only call the HandlerThread versions and change no
         * behaviour.
         */
        @Override
        public void run() {
            super.run();
        }

        @Override
        public Looper getLooper() {
            return super.getLooper();
        }

        @Override
        public int getThreadId() {
            return super.getThreadId();
        }

        @Override
        public boolean quit() {
            return super.quit();
        }

        @Override
        public boolean quitSafely() {
            return super.quitSafely();
        }
    }

    //处理 MDB 线程消息, 部分消息转发给 UI.
    private class MdbMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case either forwards to the UI under the same code, forwards under a different
            // code (56→55, 57→56, 58→60, 61→57, 62–66→90–94, 67→96), or calls back into
            // MdbProtocol on this thread; unknown codes are ignored.
            switch (msg.what) {
                case 25:
                    // Cases 25 and 26 pass obj through untyped, while most forwarding cases cast
                    // it to String, so those codes must carry a String or null.
                    MdbControl.this.sendMessage(25, msg.arg1,msg.arg2, msg.obj);
                    break;
                case 26:
                    MdbControl.this.sendMessage(26, msg.arg1,msg.arg2, msg.obj);
                    break;
                case 28:
                    onInputPaper(msg.arg1, (String)msg.obj);
                    break;
                case 29:
                    onInputCoin(msg.arg1, (String)msg.obj);
                    break;
                case 30:
                    // arg2 -1 forwards arg1 unchanged; arg2 0 collapses arg1 to 0 or -1, e.g. arg1
                    // 5 with arg2 0 reaches the UI as (-1, 0); any other arg2 forwards nothing.
                    if(msg.arg2 == -1) {
                        MdbControl.this.sendMessage(30, msg.arg1, -1, (String)msg.obj);
                    } else if(msg.arg2 == 0) {
                        if(msg.arg1 == 0) {
                            MdbControl.this.sendMessage(30, 0, 0, (String)msg.obj);
                        } else {
                            MdbControl.this.sendMessage(30, -1, 0, (String)msg.obj);
                        }
                    }
                    break;
                case 31:
                    if(msg.arg2 == -1) {
                        MdbControl.this.sendMessage(31, msg.arg1, -1, (String)msg.obj);
                    } else if(msg.arg2 == 0) {
                        if(msg.arg1 == 0) {
                            MdbControl.this.sendMessage(31, 0, 0, (String)msg.obj);
                        } else {
                            MdbControl.this.sendMessage(31, -1, 0, (String)msg.obj);
                        }
                    }
                    break;
                case 38:
                    // obj must be a Boolean, because unboxing a null throws; arg1 and arg2 go to
                    // sendLoopHeart unchanged.
                    boolean b = (Boolean)msg.obj;
                    MdbProtocol.getInstance().sendLoopHeart(b, msg.arg1, msg.arg2);
                    break;
                case 39:
                    LogUtil.getInstance().logInfo("VendMdbControl", "CMD_OVERTIME()");
                    // A command timeout only logs and clears MdbProtocol's busy flag; nothing
                    // reaches the UI.
                    MdbProtocol.getInstance().setBusy(false);
                    break;
                case 40:
                    MdbControl.this.sendMessage(40, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 41:
                    MdbControl.this.sendMessage(41, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 42:
                    MdbControl.this.sendMessage(42, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 43:
                    MdbControl.this.sendMessage(43, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 45:
                    MdbProtocol.getInstance().sendReDatas(msg.arg1, (byte[])msg.obj);
                    break;
                case 46:
                    MdbControl.this.sendMessage(46, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 47:
                    MdbControl.this.sendMessage(47, msg.arg1, msg.arg2, null);
                    break;
                case 48:
                    // Same normalisation as codes 30 and 31 but without an arg2 filter: arg1
                    // becomes 0 or -1 and arg2 is kept.
                    if(msg.arg1 == 0) {
                        MdbControl.this.sendMessage(48, 0, msg.arg2, (String)msg.obj);
                    } else {
                        MdbControl.this.sendMessage(48, -1, msg.arg2, (String)msg.obj);
                    }
                    break;
                case 53:
                    MdbProtocol.getInstance().resendCashRecord();
                    break;
                case 56:
                    MdbControl.this.sendMessage(55, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 57:
                    MdbControl.this.sendMessage(56, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 58:
                    MdbControl.this.sendMessage(60, msg.arg1, msg.arg2, null);
                    break;
                case 59:
                    MdbProtocol.getInstance().sendDatasNoCheck(msg.arg1, (byte[])msg.obj);
                    break;
                case 60:
                    MdbProtocol.getInstance().checkQueuedCardShip(msg.arg1);
                    break;
                case 61:
                    MdbControl.this.sendMessage(57, msg.arg1, msg.arg2, (String)msg.obj);
                    break;
                case 62:
                    MdbControl.this.sendMessage(90, msg.arg1, msg.arg2, null);
                    break;
                case 63:
                    MdbControl.this.sendMessage(91, msg.arg1, msg.arg2, null);
                    break;
                case 64:
                    MdbControl.this.sendMessage(92, msg.arg1, msg.arg2, null);
                    break;
                case 65:
                    MdbControl.this.sendMessage(93, msg.arg1, msg.arg2, null);
                    break;
                case 66:
                    MdbControl.this.sendMessage(94, msg.arg1, msg.arg2, null);
                    break;
                case 67:
                    //交易中则转发, 否则 2 秒后重试
                    if(isPaying()) {
                        MdbControl.this.sendMessage(96, msg.arg1, msg.arg2, msg.obj);
                    } else {
                        MdbControl.this.sendMessageDelayed(67, msg.arg1, msg.arg2, 2000L, msg.obj);
                    }
                    break;
                case 68:
                    MdbProtocol.getInstance().reqStopCardPay();
                    break;
                case 70:
                    MdbProtocol.getInstance().handleBusy((MsgToSend)msg.obj);
                    break;
                case 84:
                    MdbProtocol.getInstance().sendReData(msg.arg1, (MsgToSend)msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static and recreated on each start(), so it binds to the looper of whichever thread called
     * start(); that thread needs a Looper.
     */
    private  static SerialDataHandler serialHandler = null;
    /**
     * Kept static so a second start() can quit the previous thread before launching a new one.
     */
    private static MdbThread mdbThread = null;
    /**
     * Copy-on-write, so the loop in removeTrade walks a snapshot and cannot throw
     * ConcurrentModificationException if another thread changes the list.
     */
    private CopyOnWriteArrayList<ReplyInfo> tradeList = null;

    public MdbControl() {
        tradeList = new CopyOnWriteArrayList<ReplyInfo>();
    }

    /**
     * Order matters: the UI handler is stored first, and the serial handler is registered before
     * the port opens. The old thread is quit, dropping its queued messages, before a new one
     * starts. threadHandler is only replaced later, asynchronously, in onLooperPrepared.
     */
    public void start(Handler h, int payMode, BigDecimal maxAmount, BigDecimal minAmount, int coinLimit, int paperLimit) {
        this.uiHandler = h;
        serialHandler = new SerialDataHandler();
        openSerialPort();
        if(mdbThread != null) {
            mdbThread.quit();
            mdbThread = null;
        }
        mdbThread = new MdbThread(payMode, maxAmount, minAmount, coinLimit, paperLimit, "ThreadMdb");
        mdbThread.start();
    }

    private void openSerialPort() {
        // Registering before opening gives data that arrives right after the port opens a
        // receiver.
        SerialPortController.getInstance().setHandlerMDB(serialHandler);
        SerialPortController.getInstance().openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
    }

    /**
     * Posts to the MDB thread, not the UI, and is used only by the code 67 retry; the message is
     * dropped if that thread has not prepared its looper yet.
     */
    private void sendMessageDelayed(int type, int arg1, int arg2, long delay, Object obj) {
        if(threadHandler == null) {
            return;
        }
        Message messageThread = threadHandler.obtainMessage();
        messageThread.what = type;
        messageThread.arg1 = arg1;
        messageThread.arg2 = arg2;
        messageThread.obj = obj;
        threadHandler.sendMessageDelayed(messageThread, delay);
    }

    /**
     * Single path for every UI notification: copies what, arg1, arg2 and obj into a pooled Message
     * from uiHandler.
     */
    private void sendMessage(int type, int arg1, int arg2, Object obj) {
        if(uiHandler == null) {
            return;
        }
        Message messageUI = uiHandler.obtainMessage();
        messageUI.what = type;
        messageUI.arg1 = arg1;
        messageUI.arg2 = arg2;
        messageUI.obj = obj;
        uiHandler.sendMessage(messageUI);
    }
    /*
     * 是否正在交易.
     * @return boolean  true 正在交易  false 非正在交易
     */
    public boolean isPaying() {
        // Paying is defined entirely by MdbProtocol.isCardPayable; case 67 relies on this to
        // decide between forwarding and retrying.
        return MdbProtocol.getInstance().isCardPayable();
    }

    /**
     * 是否是合法的金额.
     * @param money 金额
     * @return      true   合法    false  非法
     */
    public boolean isValidAmount(String money) {
        // A string is accepted when either TextUtil check passes and rejected only when both fail.
        if(!TextUtil.isDigits(money) && !TextUtil.isDecimalString(money)) {
            return false;
        } else {
            return true;
        }
    }

    //获取MDB中金额.
    public BigDecimal getMoney() {
        return MdbProtocol.getInstance().getTotalBalance();
    }

    //获取硬币.
    public BigDecimal getCoinMoney() {
        return MdbProtocol.getInstance().getCoinPreStorage();
    }

    //获取纸币.
    public BigDecimal getPaperMoney() {
        return MdbProtocol.getInstance().getPaperPreStorage();
    }

    //开启纸币接受.
    public void enablePaper() {
        MdbProtocol.getInstance().enableChangeMode();
    }
    //开启硬币接受.
    public void enableCoin() {
        MdbProtocol.getInstance().disableChangeMode();
    }
    //禁用所有设备.
    public void disableDevices() {
        MdbProtocol.getInstance().resetStorage();
    }
    //是否有硬币器.
    public boolean isCoinReady() {
        return MdbProtocol.getInstance().isCoinDeviceExist();
    }
    //是否有纸币器.
    public boolean isPaperReady() {
        return MdbProtocol.getInstance().isPaperDeviceExist();
    }
    /*
     * 获取找币的金额.
     * @return BigDecimal 找币金额
     */
    public BigDecimal getChangeMoney() {
        return MdbProtocol.getInstance().getPayBalance();
    }
    /*
     * 重置设备.
     */
    public void resetDevice() {
        MdbProtocol.getInstance().reqStopCardPay();
    }

    /***
     * 取消交易.
     */
    public void cancelPayment() {
        MdbProtocol.getInstance().requestCashStatus();
    }

    /*
     * 停止设备.
     */
    public void stopDevice() {
        MdbProtocol.getInstance().sendCardInit();
    }

    public void resetCoinCounter() {
        MdbProtocol.getInstance().sendCardDisable();
    }

    //设置纸币组合.
    public void setPaperChangeType(int type) {
        LogUtil.getInstance().logInfo("VendMdbControl", "setPaperChange() paperChangeType: " + type);
        MdbProtocol.getInstance().setPaperChangeType(type);
    }

    /**
     * Unlike payOutCash, the money string goes to reqCardPay without an isValidAmount check.
     */
    public void setCashAmount(int type, String money) {
        MdbProtocol.getInstance().reqCardPay(type, money);
    }

    public void setTradeInfo(int code, String tradeNo, String remark) {
        MdbProtocol.getInstance().addCashRecord(code, tradeNo, remark);
    }

    public void setCoinInfo(int code, String remark) {
        MdbProtocol.getInstance().payCardSuccess(code, remark);
    }

    public void setPaperInfo(int code, String remark) {
        MdbProtocol.getInstance().payCardFail(code, remark);
    }

    public void payOutCash(String money) {
        // Only strings that pass isValidAmount reach the BigDecimal constructor, which throws
        // NumberFormatException on non-numeric text; a rejected string is logged and ignored.
        if(!isValidAmount(money)) {
            LogUtil.getInstance().logError("VendMdbControl", "payOutCash money: " + money);
            return;
        }
        MdbProtocol.getInstance().payOutCash(new BigDecimal(money));
    }

    public void endTrade(int code, String tradeNo) {
        // The local record is removed before the cash status request is sent.
        removeTrade(code, tradeNo);
        MdbProtocol.getInstance().requestCashStatus();
    }

    /**
     * Removes at most one entry, the first whose message equals remark and whose code matches, so
     * duplicates need repeated calls; a null or empty remark, or an empty list, returns at once.
     */
    public void removeTrade(int code, String remark) {
        LogUtil.getInstance().logInfo("VendMdbControl", "remove tradeNo: " + remark);
        if(TextUtils.isEmpty(remark)) {
            return;
        }
        if(tradeList == null || tradeList.size() < 1) {
            return;
        }
        ReplyInfo record = null;
        for(ReplyInfo info : tradeList) {
            if(remark.equals(info.getMessage()) && info.getCode() == code) {
                record = info;
                break;
            }
        }
        if(record != null) {
            tradeList.remove(record);
        }
    }

    private void onInputPaper(int changeGet, String billType) {
        LogUtil.getInstance().logInfo("VendMdbControl", "OnInputPaper status: " + changeGet + " amount: " + billType);
        // Paper and coin input reach the UI with arg2 fixed at -1 and the amount text in obj.
        sendMessage(28, changeGet, -1, billType);
    }

    private void onInputCoin(int changeGet, String coinType) {
        LogUtil.getInstance().logInfo("VendMdbControl", "OnInputCoin status: " + changeGet + " amount: " + coinType);
        sendMessage(29, changeGet, -1, coinType);
    }

    //接受到从串口发送过来的数据
    private void handleSerialData(int size, byte[] data) {
        // Null or empty buffers are ignored; size comes from the serial message's arg1.
        if(data == null || data.length < 1) {
            return;
        }
        //接受并处理数据
        String sRead = ByteUtils.bytesToHex(data, size);
        MdbProtocol.getInstance().protocolAnalyse(sRead);

    }

    public void openPaperMoney(int money) {
        LogUtil.getInstance().logInfo("VendMdbControl", "openPaperMoney() data: " + money);
        MdbProtocol.getInstance().sendPaperSetupValue(money);
    }

    public void openCoinMoney(int money) {
        LogUtil.getInstance().logInfo("VendMdbControl", "openCoinMoney() data: " + money);
        MdbProtocol.getInstance().sendCoinSetupValue(money);
    }

    /**
     * Runs on the looper of the thread that called start(), so protocol analysis of serial input
     * happens there rather than on MdbThread.
     */
    private class SerialDataHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // What 80 carries the byte count in arg1 and the buffer in obj; all other codes
                // are ignored.
                case 80:
                    //串口收到数据
                    handleSerialData(msg.arg1, (byte[])msg.obj);
                    break;
            }
        }
    }
}
