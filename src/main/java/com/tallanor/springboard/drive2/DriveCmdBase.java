/*
 * Frames commands for a board on the MDB serial port, hands them to a SerialWriteThread, and
 * routes everything coming back through one handler on the main looper. start must run first: it
 * builds that handler and the writer and opens the port, and until then sendCmd, sendNotify and
 * sendDelayMsg do nothing. A received frame is split into command, address, sequence and payload
 * and given to onRawMessage and onCommonAnalyse. A timeout goes to onTimeout, and any other
 * message, including those scheduled by sendDelayMsg, goes to onDelayMessage. sendCmd records the
 * command in sendingMsg and lastCmdType, so the answer handlers know what was sent.
 */
package com.tallanor.springboard.drive2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.TcnDrivesConstant;
import com.tallanor.springboard.drive.MsgToSend;
import com.tallanor.springboard.drive.SerialWriteThread;

/**
 * 5寸屏支付板指令基类：组包、经写线程发送、接收应答、通知界面与延时消息。
 * 帧格式：02 长度(2字节) 类别 板地址 序号 数据… 校验(2字节) 03
 * 应答帧：02 长度(2字节) 命令 板地址 序号 状态 JSON… 校验(2字节) 03
 */
public class DriveCmdBase {
    /**
     * Created once by start; sendCmd returns without sending while it is null.
     */
    protected SerialWriteThread driveState = null;
    /**
     * Replaced on every start call; sendNotify drops messages while it is null.
     */
    protected Handler uiHandler = null;
    /**
     * Bound to the main looper, so frames, timeouts and delayed messages are all handled on that
     * thread, one at a time.
     */
    protected Handler cmdHandler = null;
    /** 正在发送的指令：命令类型与 JSON 中的货道号、订单号 */
    protected MsgToSend sendingMsg = new MsgToSend();

    protected volatile int queryStatus = -1;
    protected volatile int shipStatus = -1;
    protected volatile int cardPayStatus = -1;
    protected volatile int currentCmdType = -1;
    /**
     * Set by sendCmd before the frame goes out and passed as msgFrom with each answer.
     */
    protected volatile int lastCmdType = -1;
    protected volatile int boardAddress = 0;
    protected volatile int reportSeq = 0;
    protected volatile int lastReportSeq = -1;
    protected volatile int sendSeq = 0;
    protected volatile int lastSendSeq = -1;
    protected volatile int machineNo = 0;
    protected volatile int hardwareVersion = -1;
    protected volatile int RETRYTIME = 0;
    /**
     * Milliseconds handed to the writer with each command; setTimeoutByCmd rewrites it before
     * every send.
     */
    protected volatile long cmdTimeout = 7000;
    protected volatile String softwareVersion = null;
    protected volatile boolean bGetDatafromGbContinue = false;

    /** 串口写入方式：MDB 口 */
    protected int writeMode = TcnDrivesConstant.SERIAL_PORT_TYPE_MDB;

    protected void start(Handler handler) {
        uiHandler = handler;
        if (null == cmdHandler) {
            cmdHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // 80 carries a received frame as a byte[] and 84 carries the timed-out command
                    // type in arg1; every other what goes to onDelayMessage.
                    if (80 == msg.what) {
                        onSerialData((byte[]) msg.obj);
                    } else if (84 == msg.what) {
                        onTimeout(msg.arg1);
                    } else {
                        onDelayMessage(msg);
                    }
                }
            };
        }
        // Only the first start builds and starts the writer; later calls keep the writer and the
        // handler it reports to.
        if (null == driveState) {
            driveState = new SerialWriteThread();
            driveState.setHandler(cmdHandler);
            driveState.startWriter();
        }
        // The port is registered and opened on every start call, after the handler it reports to
        // exists.
        SerialPortController.getInstance().setHandlerMDB(cmdHandler);
        SerialPortController.getInstance().openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
    }

    /** 串口收到一帧：拆出命令、板地址、序号和状态+JSON 交给解析 */
    protected void onSerialData(byte[] data) {
        // The offsets below count two hex characters per byte: 6 to 8 is the command, 8 to 10 the
        // address, 10 to 12 the sequence, and the payload stops six characters before the end,
        // leaving out the two checksum bytes and the end byte. A 10-byte answer has a payload of
        // characters 12 to 14, one byte, the status alone.
        String hex = ByteUtils.bytesToHex(data, data.length);
        // The two types match unless onReset has run, which clears lastCmdType but leaves
        // sendingMsg.
        onRawMessage(sendingMsg.getCmdType(), lastCmdType, hex);
        onCommonAnalyse(sendingMsg.getCmdType(), lastCmdType, hex.substring(6, 8), hex.substring(8, 10),
                hex.substring(10, 12), hex.substring(12, hex.length() - 6));
    }

    /** 应答超时 */
    protected void onTimeout(int cmdType) {
        // cmdType stands for both status code and command type; with the base shouldIgnoreError
        // every timeout resets.
        if (!shouldIgnoreError(cmdType, cmdType, "timeout")) {
            onReset();
        }
    }

    /** 延时消息到期 */
    protected void onDelayMessage(Message msg) {
    }

    /**
     * Clears only the current and last command types and the query status; ship, card-pay,
     * sequence and version fields keep their values.
     */
    public void onReset() {
        currentCmdType = -1;
        lastCmdType = -1;
        queryStatus = -1;
    }

    public void setTimeoutByCmd(int cmdType) {
        // Every command gets 7000 ms here; sendCmd calls this before handing over the frame, so an
        // override can pick a timeout per command.
        cmdTimeout = 7000;
    }

    public byte[] onSendMessagePre(int seriType, int cmdType, byte[] bytesMsg, boolean isMsgSendSame) {
        // sendCmd sends whatever this returns.
        return bytesMsg;
    }

    public boolean shouldSkipAck(int seriType, boolean isCmdDataSame, byte[] bytesMsg) {
        // false means the writer waits for an answer to every command.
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
        // Nine fixed bytes: start, two length bytes, category, address, sequence, two checksum
        // bytes and end; the length field counts them all, high byte first.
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
        // The checksum is the unsigned sum of every byte from the start byte through the data,
        // kept to 16 bits, high byte first. With no data, category 0x10, address 0x01 and sequence
        // 0x00: 02+00+09+10+01+00 = 0x1C, giving 02 00 09 10 01 00 00 1C 03.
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
        // Before start nothing is sent and no state changes.
        if (null == driveState) {
            return;
        }
        // Runs first because cmdTimeout is read when the frame is handed to the writer.
        setTimeoutByCmd(cmdType);
        lastCmdType = cmdType;
        byte[] bytes = buildMessage(category, address, seq, data);
        bytes = onSendMessagePre(cmdType, cmdType, bytes, false);
        // A fresh MsgToSend for each command; trade and slot numbers stay unset unless the data is
        // JSON that carries them.
        sendingMsg = new MsgToSend();
        sendingMsg.setCmdType(cmdType);
        try {
            // Uses the default charset; null data throws here and lands in the catch, like data
            // that is not JSON.
            JsonObject json = JsonParser.parseString(new String(data)).getAsJsonObject();
            if (json.has("ORDER")) {
                sendingMsg.setTradeNo(json.get("ORDER").getAsString());
            }
            if (json.has("SLNUM")) {
                sendingMsg.setSlotNo(json.get("SLNUM").getAsInt());
            }
        } catch (Exception e) {
            // 不是 JSON 数据
        }
        // The last argument asks the writer to wait for an answer unless shouldSkipAck returns
        // true.
        driveState.send(writeMode, cmdType, cmdTimeout, bytes, !shouldSkipAck(cmdType, false, bytes));
    }

    public void sendNotify(int what, int arg1, int arg2, Object obj) {
        if (null != uiHandler) {
            uiHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    public void sendDelayMsg(int what, int arg1, int arg2, long delayMs, Object obj) {
        if (null != cmdHandler) {
            // Pending messages with the same what are dropped first, so a repeated call restarts
            // the delay and only its latest arguments arrive.
            cmdHandler.removeMessages(what);
            cmdHandler.sendMessageDelayed(cmdHandler.obtainMessage(what, arg1, arg2, obj), delayMs);
        }
    }

    public void sendDelayCmd(int cmdType, int arg1, int arg2, long delayMs, Object obj) {
        // cmdType becomes the message's what, so it reaches onDelayMessage unless it is 80 or 84.
        sendDelayMsg(cmdType, arg1, arg2, delayMs, obj);
    }
}
