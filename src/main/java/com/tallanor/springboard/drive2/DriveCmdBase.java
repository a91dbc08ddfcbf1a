package com.tallanor.springboard.drive2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tallanor.springboard.drive.MsgToSend;
import com.tallanor.springboard.drive.SerialWriteThread;

/**
 * 5寸屏支付板指令基类：组包、经写线程发送、通知界面与延时消息。
 * 帧格式：02 长度(2字节) 类别 板地址 序号 数据… 校验(2字节) 03
 */
public class DriveCmdBase {
    protected SerialWriteThread driveState = null;
    protected Handler uiHandler = null;
    protected Handler cmdHandler = null;
    protected MsgToSend sendingMsg = null;

    protected volatile int queryStatus = -1;
    protected volatile int shipStatus = -1;
    protected volatile int cardPayStatus = -1;
    protected volatile int currentCmdType = -1;
    protected volatile int lastCmdType = -1;
    protected volatile int boardAddress = 0;
    protected volatile int reportSeq = 0;
    protected volatile int lastReportSeq = -1;
    protected volatile int sendSeq = 0;
    protected volatile int lastSendSeq = -1;
    protected volatile int machineNo = 0;
    protected volatile int hardwareVersion = -1;
    protected volatile int RETRYTIME = 0;
    protected volatile long cmdTimeout = 7000;
    protected volatile String softwareVersion = null;
    protected volatile boolean bGetDatafromGbContinue = false;

    /** 串口写入方式：MDB 口 */
    protected int writeMode = 6;

    protected void start(Handler handler) {
        uiHandler = handler;
        if (null == cmdHandler) {
            cmdHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    onDelayMessage(msg);
                }
            };
        }
        if (null == driveState) {
            driveState = new SerialWriteThread();
            driveState.setHandler(cmdHandler);
            driveState.startWriter();
        }
    }

    /** 延时消息到期 */
    protected void onDelayMessage(Message msg) {
    }

    public void onReset() {
        currentCmdType = -1;
        lastCmdType = -1;
        queryStatus = -1;
    }

    public void setTimeoutByCmd(int cmdType) {
        cmdTimeout = 7000;
    }

    public byte[] onSendMessagePre(int seriType, int cmdType, byte[] bytesMsg, boolean isMsgSendSame) {
        return bytesMsg;
    }

    public boolean shouldSkipAck(int seriType, boolean isCmdDataSame, byte[] bytesMsg) {
        return false;
    }

    public boolean shouldIgnoreError(int statusCode, int cmdType, String msg) {
        return false;
    }

    public void onRawMessage(int msgType, int msgFrom, String hex) {
    }

    public void onCommonAnalyse(int msgType, int msgFrom, String cmd, String cmdSon, String cmdIdx, String hex) {
    }

    public byte[] buildMessage(byte category, byte address, byte seq, byte[] data) {
        int dataLen = (null == data) ? 0 : data.length;
        byte[] bytes = new byte[dataLen + 9];
        bytes[0] = 0x02;
        bytes[1] = (byte) ((dataLen + 9) >> 8);
        bytes[2] = (byte) (dataLen + 9);
        bytes[3] = category;
        bytes[4] = address;
        bytes[5] = seq;
        if (dataLen > 0) {
            System.arraycopy(data, 0, bytes, 6, dataLen);
        }
        int sum = 0;
        for (int i = 0; i < dataLen + 6; i++) {
            sum += bytes[i] & 0xFF;
        }
        bytes[dataLen + 6] = (byte) (sum >> 8);
        bytes[dataLen + 7] = (byte) sum;
        bytes[dataLen + 8] = 0x03;
        return bytes;
    }

    public void sendCmd(int cmdType, byte category, byte address, byte seq, byte[] data) {
        if (null == driveState) {
            return;
        }
        setTimeoutByCmd(cmdType);
        lastCmdType = cmdType;
        byte[] bytes = buildMessage(category, address, seq, data);
        bytes = onSendMessagePre(cmdType, cmdType, bytes, false);
        driveState.send(writeMode, cmdType, cmdTimeout, bytes, !shouldSkipAck(cmdType, false, bytes));
    }

    public void sendNotify(int what, int arg1, int arg2, Object obj) {
        if (null != uiHandler) {
            uiHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    public void sendDelayMsg(int what, int arg1, int arg2, long delayMs, Object obj) {
        if (null != cmdHandler) {
            cmdHandler.removeMessages(what);
            cmdHandler.sendMessageDelayed(cmdHandler.obtainMessage(what, arg1, arg2, obj), delayMs);
        }
    }

    public void sendDelayCmd(int cmdType, int arg1, int arg2, long delayMs, Object obj) {
        sendDelayMsg(cmdType, arg1, arg2, delayMs, obj);
    }
}
