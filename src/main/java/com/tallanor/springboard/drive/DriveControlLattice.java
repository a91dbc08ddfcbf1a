/*
 * Drives slot boards over a serial link: each request becomes a framed byte packet written through
 * a SerialWriteThread, and each hex-text reply is parsed back into Handler messages whose what
 * codes mostly equal the command numbers. One shared currentCmd, rewritten in place by the build
 * methods, plus currentCmdType (the type of the frame last written) and nextCmd (the action
 * waiting on a slot query) carry state from a send to its reply. A request made while the writer
 * is busy is posted as message 110, and handleBusyMessage re-posts it every 50 ms while the writer
 * stays busy, until a retry count or time span runs out. Vend, test vend, cabinet off and slot
 * selection each send a slot query first; its reply, checked against the board address, either
 * triggers an acknowledgement frame or posts the result. init must run first, and incoming hex
 * text goes to onDataReceived, which reassembles frames and passes each to analyseResponse.
 */
package com.tallanor.springboard.drive;

import android.os.Handler;
import android.os.Message;

import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The volatile fields below hold the state shared between sending a command and parsing its reply;
 * getInstance creates the single instance lazily.
 */
public class DriveControlLattice {

    private static DriveControlLattice instance = null;

    /**
     * Command type (107, 108, 109 or 113) waiting for the outcome of the slot query sent ahead of
     * it; the 102 reply branch reads it to choose the follow-up and sets it back to -1 in most
     * paths.
     */
    private volatile int nextCmd = -1;
    /**
     * Type of the frame last written, set just before sendFrame; onDataReceived passes it to
     * analyseResponse to decide how a reply is read, and analyseResponse resets it to -1 once a
     * reply's check byte matches.
     */
    private volatile int currentCmdType = -1;
    private volatile int retryCount = 0;

    private volatile boolean isStarted = false;
    private volatile boolean isResponseReceived = false;
    private volatile boolean isPaused = false;
    private volatile boolean isAborted = false;
    private volatile boolean isWaiting = false;
    private volatile boolean isFinished = false;
    private volatile boolean isError = false;
    /**
     * Hold the two parameters of the last setSlotConfig or setSlotOption frame, so the 105 and 106
     * reply messages can report them back as obj and arg2.
     */
    private volatile int extraValue = -1;
    private volatile int extraArg = -1;

    /**
     * Updated with the wall-clock time of a vend only when enabled is true.
     */
    private volatile long lastActionTime = -1;
    /**
     * True while a slot scan started by requestSlotInfo or scheduleQuery runs; the 102 reply
     * branch then queries the next address until address 80 has answered.
     */
    private volatile boolean queryingAllSlots = false;
    /**
     * Gates message 115 at init, slot checks (114), cabinet off and the vend time stamp.
     */
    private volatile boolean enabled = false;
    private volatile boolean initialized = false;
    /**
     * Accumulates hex text in onDataReceived until a whole frame is present; writeData,
     * requestSlotInfo and clearSlotList empty it.
     */
    private volatile StringBuffer readBuffer = new StringBuffer();
    /**
     * Board addresses that answered a basic query with fault status "00", without duplicates; this
     * same list object is attached to messages 100 and 111, so a receiver holding it sees later
     * additions and the clear done by clearSlotList.
     */
    private volatile List<Integer> foundAddresses = new ArrayList<>();
    private Handler handler = null;
    /**
     * Starts as an empty MsgToSend so its getters can be called before any command is built; the
     * build methods overwrite it in place, so any reference taken to it earlier shows the values
     * of later commands.
     */
    private volatile MsgToSend currentCmd = new MsgToSend();
    private SerialWriteThread serial = null;

    /**
     * Synchronized on the class so two first callers cannot each create an instance.
     */
    public synchronized static DriveControlLattice getInstance() {
        if (instance == null) {
            instance = new DriveControlLattice();
        }
        return instance;
    }

    /**
     * Only the first call has effect; later calls keep the first handler and writer even when
     * passed a different handler.
     */
    public void init(final Handler hdl) {
        LogUtil.getInstance().logInfo("DriveControlLattice", "init m_isInited: " + initialized);
        if (!initialized) {
            initialized = true;
            this.handler = hdl;

            // The writer exists only after this point; every send method returns early while it is
            // null, so calls made before init send nothing.
            serial = new SerialWriteThread();
            serial.setHandler(hdl);
            serial.startWriter();

            // Message 115 is scheduled ten minutes (600000 ms) ahead, and only if enabled is
            // already true when init runs.
            if (enabled) {
                handler.sendEmptyMessageDelayed(115, 600000L);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reports idle when init has not yet created the writer.
     */
    public boolean isSerialBusy() {
        boolean isBusy = false;
        if (serial != null) {
            isBusy = serial.isBusy();
        }
        return isBusy;
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    /**
     * One retry pass for a queued command: it checks the retry limit, then the elapsed time, then
     * raises the count and either re-posts the command as message 110 for 50 ms later or calls the
     * send method for its type. If the count starts at 0 with a limit of 20, the count first
     * exceeds the limit on the 22nd pass, about a second of 50 ms re-posts, unless the time span
     * ends it earlier.
     */
    public void handleBusyMessage(MsgToSend cmd) {
        if (handler == null || cmd == null) {
            return;
        }

        LogUtil.getInstance().logInfo("DriveControlLattice",
                "handleBusyMessage cmdType: " + cmd.getCmdType() + " slotNo: " + cmd.getSlotNo());

        // Retry limit reached: report the failure and, for vend commands, a failed result
        if (cmd.getCurrentCount() > cmd.getMaxCount()) {
            // Message 110 with arg2 -1 reports the give-up for this command type; vends and test
            // vends also get a result message with the slot number and arg2 1, the value
            // analyseResponse uses when the ship status is not 0 or 4.
            Message msg = handler.obtainMessage();
            msg.what = 110;
            msg.arg1 = cmd.getCmdType();
            msg.arg2 = -1;
            handler.sendMessage(msg);

            // errCode -1 is set only on this path, before the new MsgToSend objects are built from
            // cmd, so the posted results carry it; the time-span path below leaves errCode as it
            // was.
            cmd.setErrCode(-1);
            if (107 == cmd.getCmdType()) {
                msg = handler.obtainMessage();
                msg.what = 107;
                msg.arg1 = cmd.getSlotNo();
                msg.arg2 = 1;
                msg.obj = new MsgToSend(cmd);
                handler.sendMessage(msg);
            } else if (108 == cmd.getCmdType()) {
                msg = handler.obtainMessage();
                msg.what = 108;
                msg.arg1 = cmd.getSlotNo();
                msg.arg2 = 1;
                msg.obj = new MsgToSend(cmd);
                handler.sendMessage(msg);
            }
            return;
        }

        // Command waited longer than its allowed time span
        long ms_span = Math.abs(System.currentTimeMillis() - cmd.getCmdTime());
        if (cmd.getCmdOverTimeSpan() < ms_span) {
            Message msg = handler.obtainMessage();
            msg.what = 110;
            msg.arg1 = cmd.getCmdType();
            msg.arg2 = -1;
            handler.sendMessage(msg);

            if (107 == cmd.getCmdType()) {
                msg = handler.obtainMessage();
                msg.what = 107;
                msg.arg1 = cmd.getSlotNo();
                msg.arg2 = 1;
                msg.obj = new MsgToSend(cmd);
                handler.sendMessage(msg);
            } else if (108 == cmd.getCmdType()) {
                msg = handler.obtainMessage();
                msg.what = 108;
                msg.arg1 = cmd.getSlotNo();
                msg.arg2 = 1;
                msg.obj = new MsgToSend(cmd);
                handler.sendMessage(msg);
            }
            return;
        }

        // Raised before the busy check so every pass, whether re-posted or re-sent, counts toward
        // the limit above.
        cmd.setCurrentCount(cmd.getCurrentCount() + 1);

        // Still busy: the same cmd object goes back onto the queue with its original time stamp,
        // so the elapsed-time check keeps measuring from when it was first built.
        if (isSerialBusy()) {
            Message msg = handler.obtainMessage();
            msg.what = 110;
            msg.arg1 = cmd.getCmdType();
            msg.arg2 = cmd.getSerialPortType();
            msg.obj = cmd;
            handler.sendMessageDelayed(msg, 50);
        } else {
            // For 107 the stored limit and time span are passed on; 108 goes through sendVendTest,
            // which applies its own fixed 100 and 6000 ms. Each of these methods queues again if
            // the writer became busy meanwhile. Only the types listed here are re-sent; any other
            // type ends this pass with nothing posted.
            if (107 == cmd.getCmdType()) {
                sendVendWithParams(cmd.getSerialPortType(), cmd.getSlotNo(), cmd.getAddrNum(),
                        cmd.getBoardGrp(), cmd.getPayMethod(), cmd.getTradeNo(), cmd.getCurrentCount(),
                        cmd.getMaxCount(), cmd.getCmdOverTimeSpan());
            } else if (108 == cmd.getCmdType()) {
                sendVendTest(cmd.getSerialPortType(), cmd.getSlotNo(), cmd.getAddrNum(), cmd.getBoardGrp());
            } else if (100 == cmd.getCmdType()) {
                queryBasic(cmd.getSerialPortType(), cmd.getBoardGrp());
            } else if (101 == cmd.getCmdType()) {
                queryAddress(cmd.getSerialPortType(), cmd.getBoardGrp());
            } else if (102 == cmd.getCmdType()) {
                queryNextSlot(cmd.getSerialPortType(), cmd.getSlotNo(), cmd.getAddrNum(),
                        cmd.getBoardGrp());
            } else if (103 == cmd.getCmdType()) {
                queryCabinetNo(cmd.getSerialPortType(), cmd.getSlotNo(), cmd.getAddrNum(),
                        cmd.getBoardGrp());
            } else if (104 == cmd.getCmdType()) {
                setSlotParams(cmd.getSerialPortType(), cmd.getParam1(), cmd.getParam2(),
                        cmd.getBoardGrp());
            } else if (105 == cmd.getCmdType()) {
                setSlotConfig(cmd.getSerialPortType(), cmd.getParam1(), cmd.getParam2(),
                        cmd.getBoardGrp());
            } else if (106 == cmd.getCmdType()) {
                setSlotOption(cmd.getSerialPortType(), cmd.getParam1(), cmd.getParam2(),
                        cmd.getBoardGrp());
            } else if (109 == cmd.getCmdType()) {
                selectSlot(cmd.getSerialPortType(), cmd.getSlotNo(), cmd.getAddrNum(),
                        cmd.getBoardGrp());
            }
        }
    }

    /**
     * Wraps the request in a new MsgToSend, separate from currentCmd, and posts it as message 110
     * after 50 ms with arg1 the command type and arg2 the serial port, the same shape
     * handleBusyMessage re-posts. Does nothing before init has set the handler.
     */
    public void queueCommand(int serialType, int cmdType, int slotNo, int addrNum, int max, boolean control,
                             byte boardGrp, long maxTime, String payMethod) {
        if (handler == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        MsgToSend msgToSend = new MsgToSend(serialType, cmdType, slotNo, addrNum, 0, max, -1, control,
                boardGrp, currentTime, maxTime, payMethod);
        Message msg = handler.obtainMessage();
        msg.what = 110;
        msg.arg1 = cmdType;
        msg.arg2 = serialType;
        msg.obj = msgToSend;
        handler.sendMessageDelayed(msg, 50);
    }

    /**
     * Same as queueCommand but also carries tradeNo, which the vend path needs.
     */
    public void queueCommandTwoStrings(int serialType, int cmdType, int slotNo, int addrNum, int max,
                                       boolean control, byte boardGrp, long maxTime, String payMethod, String tradeNo) {
        if (handler == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        MsgToSend msgToSend = new MsgToSend(serialType, cmdType, slotNo, addrNum, 0, max, -1, control,
                boardGrp, currentTime, maxTime, payMethod, tradeNo);
        Message msg = handler.obtainMessage();
        msg.what = 110;
        msg.arg1 = cmdType;
        msg.arg2 = serialType;
        msg.obj = msgToSend;
        handler.sendMessageDelayed(msg, 50);
    }

    /**
     * Board-level variant: the address is derived as slotNo % 100, so slot 215 gives address 15,
     * and strData is stored as the pay method.
     */
    public void queueCommandWithData(int slotNo, String strData, int serialType, int cmdType,
                                     int param1, int param2, int param3, byte boardGrp, long maxTime) {
        if (handler == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        MsgToSend msgToSend = new MsgToSend(serialType, cmdType, 0, param1, param2, param3, boardGrp,
                currentTime, maxTime);
        msgToSend.setSlotNo(slotNo);
        msgToSend.setAddrNum(slotNo % 100);
        msgToSend.setPayMethod(strData);
        Message msg = handler.obtainMessage();
        msg.what = 110;
        msg.arg1 = cmdType;
        msg.arg2 = serialType;
        msg.obj = msgToSend;
        handler.sendMessageDelayed(msg, 50);
    }

    /**
     * Fills the shared currentCmd in place rather than allocating, then returns that same object.
     */
    public MsgToSend buildCommand(int serialType, int cmdType, int slotNo, int addrNum, int max,
                                  boolean control, byte boardGrp, long maxTime, String payMethod) {
        long currentTime = System.currentTimeMillis();
        if (currentCmd == null) {
            currentCmd = new MsgToSend(serialType, cmdType, slotNo, addrNum, 0, max, -1, control,
                    boardGrp, currentTime, maxTime, payMethod);
        } else {
            currentCmd.updateWithPayMethod(serialType, cmdType, slotNo, addrNum, 0, max, -1, control,
                    boardGrp, currentTime, maxTime, payMethod);
        }
        return currentCmd;
    }

    public MsgToSend buildCommandTwoStrings(int serialType, int cmdType, int slotNo, int addrNum, int max,
                                            boolean control, byte boardGrp, long maxTime, String payMethod, String tradeNo) {
        long currentTime = System.currentTimeMillis();
        if (currentCmd == null) {
            currentCmd = new MsgToSend(serialType, cmdType, slotNo, addrNum, 0, max, -1, control,
                    boardGrp, currentTime, maxTime, payMethod, tradeNo);
        } else {
            currentCmd.updateWithTexts(serialType, cmdType, slotNo, addrNum, 0, max, -1, control,
                    boardGrp, currentTime, maxTime, payMethod, tradeNo);
        }
        return currentCmd;
    }

    /**
     * Slot number, address (slotNo % 100) and pay method are set after the update call, so these
     * values are what the command ends up holding.
     */
    public MsgToSend buildCommandWithData(int slotNo, String strData, int serialType, int cmdType,
                                          int param1, int param2, int param3, byte boardGrp, long maxTime) {
        long currentTime = System.currentTimeMillis();
        if (currentCmd == null) {
            currentCmd = new MsgToSend(serialType, cmdType, 0, param1, param2, param3, boardGrp,
                    currentTime, maxTime);
        } else {
            currentCmd.updateParams(serialType, cmdType, 0, param1, param2, param3, boardGrp,
                    currentTime, maxTime);
        }
        currentCmd.setSlotNo(slotNo);
        currentCmd.setAddrNum(slotNo % 100);
        currentCmd.setPayMethod(strData);
        return currentCmd;
    }

    /**
     * nextInt(255) yields 0 to 254; the cast keeps 0 to 127 and turns 128 to 254 into -128 to -2.
     * These bytes fill the last two payload bytes of most frames.
     */
    private byte randomByte() {
        Random rand = new Random();
        return (byte) rand.nextInt(255);
    }

    public boolean isQueryingAllSlots() {
        return queryingAllSlots;
    }

    /**
     * Selection only asks whether the slot has data: with nextCmd 109, the 102 reply posts message
     * 109 with arg2 0 for present or -1 for absent, and no acknowledgement frame follows.
     */
    public void selectSlot(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommand(serialType, 109, slotNo, addrNum, 20, false,
                    boardGrp, 1000L, null);
        } else {
            currentCmd = buildCommand(serialType, 109, slotNo, addrNum, 20,
                    false, boardGrp, 1000L, null);
            nextCmd = 109;
            queryNextSlot(serialType, slotNo, addrNum, boardGrp);
        }
    }

    /**
     * Vend sequence: message 107 with arg2 -1 is posted before any frame is written, then a slot
     * query goes out; the 102 reply sees nextCmd 107 and, for a matching board, sends the vend
     * acknowledgement, whose own reply yields the final 107 result. When busy, the vend is queued
     * with a limit of 100 and a span of 10000 ms.
     */
    public void sendVend(int serialType, int slotNo, int addrNum, byte boardGrp, String payMethod, String tradeNo) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommandTwoStrings(serialType, 107, slotNo, addrNum, 100, false, boardGrp,
                    10000L, payMethod, tradeNo);
        } else {
            currentCmd = buildCommandTwoStrings(serialType, 107, slotNo, addrNum, 100, false,
                    boardGrp, 10000L, payMethod, tradeNo);
            nextCmd = 107;

            Message msg = handler.obtainMessage();
            msg.what = 107;
            msg.arg1 = slotNo;
            msg.arg2 = -1;
            // The message gets a new MsgToSend built from currentCmd rather than currentCmd
            // itself, so the object its receiver holds is not the one the builders overwrite
            // later.
            msg.obj = new MsgToSend(currentCmd);
            handler.sendMessage(msg);

            // When enabled, the vend time is recorded and any pending slot check (message 114) is
            // removed so it does not fire after the vend starts.
            if (enabled) {
                lastActionTime = System.currentTimeMillis();
                cancelSlotCheck();
            }
            queryNextSlot(serialType, slotNo, addrNum, boardGrp);
        }
    }

    /**
     * Entry used by handleBusyMessage for 107; behaves like sendVend except that the count limit
     * and time span come from the queued command.
     */
    private void sendVendWithParams(int serialType, int slotNo, int addrNum, byte boardGrp, String payMethod,
                                    String tradeNo, int currentCount, int maxCount, long maxTime) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommandTwoStrings(serialType, 107, slotNo, addrNum, maxCount, false, boardGrp,
                    maxTime, payMethod, tradeNo);
        } else {
            currentCmd = buildCommandTwoStrings(serialType, 107, slotNo, addrNum, maxCount, false,
                    boardGrp, maxTime, payMethod, tradeNo);
            nextCmd = 107;

            Message msg = handler.obtainMessage();
            msg.what = 107;
            msg.arg1 = slotNo;
            msg.arg2 = -1;
            msg.obj = new MsgToSend(currentCmd);
            handler.sendMessage(msg);

            if (enabled) {
                lastActionTime = System.currentTimeMillis();
                cancelSlotCheck();
            }
            queryNextSlot(serialType, slotNo, addrNum, boardGrp);
        }
    }

    /**
     * Unlike sendVend, the pending slot check is removed whether or not enabled is true, and the
     * queued span is 6000 ms.
     */
    public void sendVendTest(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommand(serialType, 108, slotNo, addrNum, 100, false, boardGrp,
                    6000L, null);
        } else {
            cancelSlotCheck();
            currentCmd = buildCommand(serialType, 108, slotNo, addrNum, 100, false,
                    boardGrp, 6000L, null);
            nextCmd = 108;

            Message msg = handler.obtainMessage();
            msg.what = 108;
            msg.arg1 = slotNo;
            msg.arg2 = -1;
            msg.obj = new MsgToSend(currentCmd);
            handler.sendMessage(msg);

            queryNextSlot(serialType, slotNo, addrNum, boardGrp);
        }
    }

    /**
     * Does nothing unless enabled. Unlike vends, the 113 message carries currentCmd itself, marked
     * with errCode -1, so its receiver sees any later changes to currentCmd.
     */
    public void sendCabinetOff(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (!enabled) {
            return;
        }
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommand(serialType, 113, slotNo, addrNum, 200, false,
                    boardGrp, 8000L, null);
        } else {
            currentCmd = buildCommand(serialType, 113, slotNo, addrNum,
                    200, false, boardGrp, 8000L, null);
            nextCmd = 113;

            Message msg = handler.obtainMessage();
            msg.what = 113;
            msg.arg1 = currentCmd.getSlotNo();
            msg.arg2 = -1;
            currentCmd.setErrCode(-1);
            msg.obj = currentCmd;
            handler.sendMessage(msg);

            queryNextSlot(serialType, slotNo, addrNum, boardGrp);
        }
    }

    /**
     * Removes any pending 114 message before posting a new one, so at most one slot check waits at
     * a time; 30 seconds becomes a 30000 ms delay.
     */
    public void scheduleSlotCheck(int serialType, int slotNo, int addrNum, byte boardGrp, int seconds) {
        if (!enabled) {
            return;
        }
        MsgToSend msgToSend = new MsgToSend(serialType, 114, slotNo, addrNum, 0,
                100, -1, false, boardGrp, System.currentTimeMillis(), 2000L, null);
        Message msg = handler.obtainMessage();
        msg.what = 114;
        msg.arg1 = slotNo;
        msg.obj = msgToSend;
        handler.removeMessages(114);
        handler.sendMessageDelayed(msg, seconds * 1000);
    }

    /**
     * Same scheduling, but reuses the given command object; a null command or a disabled driver
     * leaves any pending check untouched.
     */
    public void scheduleSlotCheckForCmd(MsgToSend cmd, int seconds) {
        if (!enabled) {
            return;
        }
        if (cmd == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 114;
        msg.arg1 = cmd.getSlotNo();
        msg.obj = cmd;
        handler.removeMessages(114);
        handler.sendMessageDelayed(msg, seconds * 1000);
    }

    private void cancelSlotCheck() {
        if (handler != null) {
            handler.removeMessages(114);
        }
    }

    /**
     * Payload is board group, address, (group + address) * 2 and two random bytes, sent with
     * command code 16; group 1 and address 5 give a third byte of 12 (0x0C). nextCmd is cleared so
     * a later 102 reply does not act on an old pending action.
     */
    public void queryCabinetNo(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommand(serialType, 103, slotNo, addrNum, 10, false,
                    boardGrp, 500L, null);
        } else {
            currentCmd = buildCommand(serialType, 103, slotNo, addrNum, 10,
                    false, boardGrp, 500L, null);
            currentCmdType = 103;
            nextCmd = -1;

            byte[] addrBytes = new byte[5];
            addrBytes[0] = boardGrp;
            addrBytes[1] = (byte) addrNum;
            addrBytes[2] = (byte) ((addrBytes[0] + addrBytes[1]) * 2);
            addrBytes[3] = randomByte();
            addrBytes[4] = randomByte();
            sendFrame(currentCmdType, (byte) 16, addrBytes);
        }
    }

    /**
     * Always addresses 0x01 within the group and reuses the slot number and pay method currentCmd
     * already holds; the reply is read by the 101 branch, which reports the fault status.
     */
    public void queryAddress(int param, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), param,
                    101, 20, 1, 1, boardGrp, 2000L);
        } else {
            currentCmd = buildCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), param,
                    101, 20, 1, 1, boardGrp, 2000L);
            currentCmdType = 101;

            byte[] addrBytes = new byte[5];
            addrBytes[0] = boardGrp;
            addrBytes[1] = 0x01;
            addrBytes[2] = (byte) ((addrBytes[0] + addrBytes[1]) * 2);
            addrBytes[3] = randomByte();
            addrBytes[4] = randomByte();
            sendFrame(currentCmdType, (byte) 0, addrBytes);
        }
    }

    /**
     * Besides the frame, it replaces any pending message 111 with one due in 500 ms carrying the
     * group's address index and the found-address list. Because each probe removes the previous
     * 111, a chain of probes started by "00" replies ends with a single 111 about 500 ms after the
     * last probe.
     */
    public void queryBasic(int param, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), param,
                    100, 20, 1, 1, boardGrp, 2000L);
        } else {
            currentCmd = buildCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), param,
                    100, 20, 1, 1, boardGrp, 2000L);
            currentCmdType = 100;

            byte[] addrBytes = new byte[5];
            addrBytes[0] = boardGrp;
            addrBytes[1] = 0x01;
            addrBytes[2] = (byte) ((addrBytes[0] + addrBytes[1]) * 2);
            addrBytes[3] = randomByte();
            addrBytes[4] = randomByte();
            sendFrame(currentCmdType, (byte) 0, addrBytes);

            if (handler != null) {
                handler.removeMessages(111);
                Message msg = handler.obtainMessage();
                msg.what = 111;
                msg.arg1 = param;
                msg.arg2 = toAddressIndex(boardGrp);
                msg.obj = foundAddresses;
                handler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * Sends the slot query (command code 16) without touching currentCmd and without queueing:
     * when the writer is busy nothing is sent. writeData picks the port from currentCmd, not from
     * serialType.
     */
    private void queryNextSlot(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            return;
        }
        currentCmdType = 102;

        byte[] addrBytes = new byte[5];
        addrBytes[0] = boardGrp;
        addrBytes[1] = (byte) addrNum;
        addrBytes[2] = (byte) ((addrBytes[0] + addrBytes[1]) * 2);
        addrBytes[3] = randomByte();
        addrBytes[4] = randomByte();
        sendFrame(currentCmdType, (byte) 16, addrBytes);
    }

    /**
     * Six-byte payload: group, param1, param2, check byte (param2 + (group + param1) * 2) * 4,
     * then two random bytes, with command code 32. Example: group 1, param1 2, param2 3 give (3 +
     * 6) * 4 = 36 (0x24).
     */
    public void setSlotParams(int serialType, int param1, int param2, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), serialType,
                    104, 20, param1, param2, boardGrp, 2000L);
        } else {
            currentCmd = buildCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), serialType,
                    104, 20, 1, 1, boardGrp, 2000L);
            currentCmdType = 104;

            byte[] addrBytes = new byte[6];
            addrBytes[0] = boardGrp;
            addrBytes[1] = (byte) param1;
            addrBytes[2] = (byte) param2;
            addrBytes[3] = 0;
            addrBytes[3] = (byte) ((addrBytes[2] + (addrBytes[0] + addrBytes[1]) * 2) * 4);
            addrBytes[4] = randomByte();
            addrBytes[5] = randomByte();
            sendFrame(currentCmdType, (byte) 32, addrBytes);
        }
    }

    /**
     * Seven-byte payload with a fixed 1 in the fourth byte and command code 48. The check byte ((1
     * + (param2 + (group + param1) * 2) * 4) * 8) is cut to 8 bits: group 1, param1 2, param2 3
     * give (1 + 36) * 8 = 296, stored as 40.
     */
    public void setSlotConfig(int serialType, int param1, int param2, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), serialType,
                    105, 20, param1, param2, boardGrp, 2000L);
        } else {
            currentCmd = buildCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), serialType,
                    105, 20, 1, 1, boardGrp, 2000L);
            currentCmdType = 105;
            extraValue = param1;
            extraArg = param2;

            byte[] addrBytes = new byte[7];
            addrBytes[0] = boardGrp;
            addrBytes[1] = (byte) param1;
            addrBytes[2] = (byte) param2;
            addrBytes[3] = 1;
            addrBytes[4] = 0;
            addrBytes[4] = (byte) ((addrBytes[3] + (addrBytes[2] + (addrBytes[0] + addrBytes[1]) * 2) * 4) * 8);
            addrBytes[5] = randomByte();
            addrBytes[6] = randomByte();
            sendFrame(currentCmdType, (byte) 48, addrBytes);
        }
    }

    /**
     * Same layout as setSlotConfig but with 0 in the fourth byte; the same inputs give 36 * 8 =
     * 288, stored as 32.
     */
    public void setSlotOption(int serialType, int param1, int param2, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            queueCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), serialType,
                    106, 20, param1, param2, boardGrp, 2000L);
        } else {
            currentCmd = buildCommandWithData(currentCmd.getSlotNo(), currentCmd.getPayMethod(), serialType,
                    106, 20, 1, 1, boardGrp, 2000L);
            currentCmdType = 106;
            extraValue = param1;
            extraArg = param2;

            byte[] addrBytes = new byte[7];
            addrBytes[0] = boardGrp;
            addrBytes[1] = (byte) param1;
            addrBytes[2] = (byte) param2;
            addrBytes[3] = 0;
            addrBytes[4] = 0;
            addrBytes[4] = (byte) ((addrBytes[3] + (addrBytes[2] + (addrBytes[0] + addrBytes[1]) * 2) * 4) * 8);
            addrBytes[5] = randomByte();
            addrBytes[6] = randomByte();
            sendFrame(currentCmdType, (byte) 48, addrBytes);
        }
    }

    /**
     * Sent from the 102 reply branch once a vend's slot query comes back from the matching board.
     * Here the check byte at index 4 is built from the random bytes at indexes 2 and 3 as signed
     * values: group 1, address 5 and randoms 2 and 1 give ((1 + (2 + 12) * 4) * 8) = 456, stored
     * as 200 (0xC8). A busy writer means no frame and no queueing.
     */
    private void sendVendAck(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            return;
        }
        currentCmdType = 107;

        byte[] addrBytes = new byte[7];
        addrBytes[0] = boardGrp;
        addrBytes[1] = (byte) addrNum;
        addrBytes[2] = randomByte();
        addrBytes[3] = randomByte();
        addrBytes[5] = randomByte();
        addrBytes[6] = randomByte();
        addrBytes[4] = (byte) ((addrBytes[3] + (addrBytes[2] + (addrBytes[0] + addrBytes[1]) * 2) * 4) * 8);
        sendFrame(currentCmdType, (byte) 64, addrBytes);
    }

    /**
     * Same frame as the vend acknowledgement, but currentCmdType becomes 108 so the reply is read
     * by the test-vend branch.
     */
    private void sendVendTestAck(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            return;
        }
        currentCmdType = 108;

        byte[] addrBytes = new byte[7];
        addrBytes[0] = boardGrp;
        addrBytes[1] = (byte) addrNum;
        addrBytes[2] = randomByte();
        addrBytes[3] = randomByte();
        addrBytes[5] = randomByte();
        addrBytes[6] = randomByte();
        addrBytes[4] = (byte) ((addrBytes[3] + (addrBytes[2] + (addrBytes[0] + addrBytes[1]) * 2) * 4) * 8);
        sendFrame(currentCmdType, (byte) 64, addrBytes);
    }

    private void sendCabinetOffAck(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            return;
        }
        currentCmdType = 113;

        // Cabinet-off addresses are offset by 80
        byte[] addrBytes = new byte[7];
        addrBytes[0] = boardGrp;
        // Address 5 becomes 85; an address above 47 pushes the sum past 127, so 50 becomes 130 and
        // is stored as -126.
        addrBytes[1] = (byte) (addrNum + 80);
        addrBytes[2] = randomByte();
        addrBytes[3] = randomByte();
        addrBytes[5] = randomByte();
        addrBytes[6] = randomByte();
        addrBytes[4] = (byte) ((addrBytes[3] + (addrBytes[2] + (addrBytes[0] + addrBytes[1]) * 2) * 4) * 8);
        sendFrame(currentCmdType, (byte) 64, addrBytes);
    }

    /**
     * Clears readBuffer and sets queryingAllSlots before checking the group, so a group of -1
     * returns with the flag set and nothing sent. When busy, the request is queued as 102 with the
     * pay method currentCmd holds.
     */
    public void requestSlotInfo(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }

        LogUtil.getInstance().logInfo("DriveControlLattice",
                "reqSlotNoInfo() serptGrp: " + serialType + " slotNo: " + slotNo
                        + " addrSlotNo: " + addrNum + " boardGrpNo: " + boardGrp);

        readBuffer.delete(0, readBuffer.length());
        queryingAllSlots = true;
        if (-1 == boardGrp) {
            LogUtil.getInstance().logInfo("DriveControlLattice", "reqSlotNoInfo() boardGrpNo: " + boardGrp);
            return;
        }

        if (serial.isBusy()) {
            queueCommand(serialType, 102, slotNo, addrNum, 20, false, boardGrp,
                    2000L, currentCmd.getPayMethod());
        } else {
            currentCmd = buildCommand(serialType, 102, slotNo, addrNum, 20,
                    false, boardGrp, 2000L, null);
            queryNextSlot(serialType, slotNo, addrNum, boardGrp);
        }
    }

    /**
     * Restarts board discovery by emptying the found list and readBuffer, then sending a basic
     * query for the group; while the writer is busy it does nothing and the list is kept.
     */
    private void clearSlotList(int serialType, int slotNo, int addrNum, byte boardGrp) {
        if (serial == null) {
            return;
        }
        if (serial.isBusy()) {
            return;
        }
        foundAddresses.clear();
        readBuffer.delete(0, readBuffer.length());
        queryBasic(serialType, boardGrp);
    }

    public int getCurrentType() {
        return currentCmd.getSerialPortType();
    }

    public byte getCurrentBoardGroup() {
        return currentCmd.getBoardGrp();
    }

    /**
     * Arms the periodic check: currentCmd is rebuilt as type 112 and posted as message 112 in 3000
     * ms. isControl resets the attempt value to 0 so sendQuery can count attempts, and isTest
     * chooses board discovery (true) or slot scan (false) there.
     */
    public void scheduleQuery(boolean isTest, boolean isControl, int serialType, int slotNo, int addrNum,
                              byte boardGrp) {
        queryingAllSlots = true;
        isResponseReceived = false;
        currentCmd = buildCommand(serialType, 112, slotNo, addrNum, 10, false,
                boardGrp, 1000L, null);
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 112;
            if (isControl) {
                currentCmd.setValue(0);
                currentCmd.setControl(isControl);
            }
            currentCmd.setValueFlag(isTest);
            msg.obj = currentCmd;
            handler.removeMessages(112);
            handler.sendMessageDelayed(msg, 3000);
        }
    }

    private void cancelQuery() {
        if (handler != null) {
            handler.removeMessages(112);
        }
    }

    /**
     * One attempt of the periodic check. A reply already seen (isResponseReceived, set by the 100
     * and 102 branches) stops it; a control command whose value exceeds 2 gives up, ends the scan
     * and posts 102 with arg1 -1. Otherwise it sends the discovery or scan request and re-arms 112
     * for 10000 ms. From value 0 it sends at values 0, 1 and 2 and gives up on the fourth run,
     * provided each 112 comes back here.
     */
    public void sendQuery(MsgToSend cmd) {
        if (handler == null) {
            return;
        }
        if (cmd == null) {
            return;
        }

        LogUtil.getInstance().logInfo("DriveControlLattice",
                "sendCmdGetData getSerialType: " + cmd.getSerialPortType()
                        + " getBoardGrp: " + cmd.getBoardGrp()
                        + " isControl: " + cmd.isControl()
                        + " getValueInt: " + cmd.getValue());

        if (isResponseReceived) {
            cancelQuery();
        } else {
            if ((cmd.isControl()) && (cmd.getValue() > 2)) {
                cancelQuery();
                if (handler != null) {
                    queryingAllSlots = false;

                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    msg.arg1 = -1;
                    cmd.setValueFlag(false);
                    msg.obj = cmd;
                    handler.sendMessage(msg);
                }
            } else {
                if (cmd.isValueFlag()) {
                    clearSlotList(cmd.getSerialPortType(), cmd.getSlotNo(), cmd.getAddrNum(),
                            cmd.getBoardGrp());
                } else {
                    requestSlotInfo(cmd.getSerialPortType(), cmd.getSlotNo(), cmd.getAddrNum(),
                            cmd.getBoardGrp());
                }

                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 112;
                    if (cmd.isControl()) {
                        cmd.setValue(cmd.getValue() + 1);
                        msg.arg1 = cmd.getValue();
                    }
                    msg.obj = cmd;
                    handler.removeMessages(112);
                    handler.sendMessageDelayed(msg, 10000);
                }
            }
        }
    }

    /**
     * "00" to "06" are matched directly and anything else goes through Integer.parseInt with radix
     * 16, so "0A" gives 10. null gives 0; non-hex text throws NumberFormatException, which reaches
     * the catch in onDataReceived.
     */
    private int parseHexCode(String hexStr) {
        int result = 0;
        if (hexStr == null) {
            return result;
        }
        if (hexStr.equals("00")) {
            result = 0;
        } else if (hexStr.equals("01")) {
            result = 1;
        } else if (hexStr.equals("02")) {
            result = 2;
        } else if (hexStr.equals("03")) {
            result = 3;
        } else if (hexStr.equals("04")) {
            result = 4;
        } else if (hexStr.equals("05")) {
            result = 5;
        } else if (hexStr.equals("06")) {
            result = 6;
        } else {
            result = Integer.parseInt(hexStr, 16);
        }
        return result;
    }

    // Handles one complete reply frame (hex string) for the command type that was sent
    private void analyseResponse(int cmdType, String strCmdData) {
        LogUtil.getInstance().logData("DriveControlLattice",
                "收到串口回复 ---- >>> commondAnalyse() cmdType: " + cmdType + " cmdData: " + strCmdData);

        if (strCmdData == null) {
            LogUtil.getInstance().logError("DriveControlLattice", "commondAnalyse() cmdData null");
            return;
        }

        // Only frames of 20 to 26 hex characters (10 to 13 bytes) are parsed. The payload runs
        // from character 6 to length − 6 and the two characters after it are its check byte,
        // compared case-insensitively with HexChecksum's result; in a 22-character frame that is
        // payload 6 to 16 and check 16 to 18.
        int iCmdLength = strCmdData.length();
        if ((iCmdLength >= 20) && (iCmdLength <= 26)) {
            String strCheck = HexChecksum.checksum(strCmdData.substring(6, iCmdLength - 6));
            String strAnalyCheck = strCmdData.substring(iCmdLength - 6, iCmdLength - 4);
            if (!strAnalyCheck.equalsIgnoreCase(strCheck)) {
                LogUtil.getInstance().logError("DriveControlLattice", "commondAnalyse() strCheck: " + strCheck);
                return;
            }

            // Reset before the branches because several of them send a follow-up frame (next basic
            // probe, acknowledgement, next slot query) that sets currentCmdType again and returns
            // early or queues while the writer reports busy; doing this afterwards would wipe the
            // new type and block those sends.
            currentCmdType = -1;
            serial.setBusy(false);

            // The first payload byte is the replying board's address; the 102 branch compares it
            // with currentCmd's board group before acknowledging.
            String strAddrHex = strCmdData.substring(6, 8);
            int iAddr = Integer.valueOf(strAddrHex, 16);

            // The third payload byte is the fault status. Only "00" marks a reply as received,
            // records the address and probes the next one; codes 01, 02 and 04 pass through as
            // arg2, and any other code leaves arg2 as obtainMessage set it.
            if (100 == cmdType) {
                Message msg = handler.obtainMessage();
                msg.what = 100;
                msg.arg1 = currentCmd.getSerialPortType();

                String strFaultStatus = strCmdData.substring(10, 12);
                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() CMD_QUERY_BASIC addrHex: " + strAddrHex
                                + " faultStatus: " + strFaultStatus);

                if (strFaultStatus.equals("00")) {
                    isResponseReceived = true;
                    cancelQuery();
                    msg.arg2 = 0;

                    if (!foundAddresses.contains(iAddr)) {
                        foundAddresses.add(iAddr);
                    }
                    // Probe the next board address
                    if (iAddr < 9) {
                        // A reply from address 3 sends a basic query to group 4; a reply from 9 or
                        // higher ends the walk.
                        Integer result = Integer.valueOf(iAddr + 1);
                        queryBasic(currentCmd.getSerialPortType(), result.byteValue());
                    }
                } else if (strFaultStatus.equals("01")) {
                    msg.arg2 = 1;
                } else if (strFaultStatus.equals("02")) {
                    msg.arg2 = 2;
                } else if (strFaultStatus.equals("04")) {
                    msg.arg2 = 4;
                }
                msg.obj = foundAddresses;
                handler.sendMessage(msg);

            } else if (101 == cmdType) {
                // Same status mapping as the basic reply, but arg1 is the replying address and the
                // object is the raw status text.
                Message msg = handler.obtainMessage();
                msg.what = 101;
                msg.arg1 = iAddr;

                String strFaultStatus = strCmdData.substring(10, 12);
                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() CMD_QUERY_ADDRESS addrHex: " + strAddrHex
                                + " faultStatus: " + strFaultStatus);

                if (strFaultStatus.equals("00")) {
                    msg.arg2 = 0;
                } else if (strFaultStatus.equals("01")) {
                    msg.arg2 = 1;
                } else if (strFaultStatus.equals("02")) {
                    msg.arg2 = 2;
                } else if (strFaultStatus.equals("04")) {
                    msg.arg2 = 4;
                }
                msg.obj = strFaultStatus;
                handler.sendMessage(msg);

            } else if (102 == cmdType) {
                // The second payload byte "01" means the slot holds data; the summary message
                // below reports it as arg2 0, anything else as 255. First, nextCmd picks the
                // follow-up, and isTest marks replies that served a pending 107, 108 or 109; it is
                // stored as currentCmd's value flag.
                isResponseReceived = true;
                cancelQuery();

                String strDataExist = strCmdData.substring(8, 10);
                boolean isTest = false;
                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() dataExist: " + strDataExist
                                + " getSlotNo: " + currentCmd.getSlotNo()
                                + " getAddrNum: " + currentCmd.getAddrNum()
                                + " m_iNextCmd: " + nextCmd
                                + " iAddr: " + iAddr);

                if (strDataExist.equals("01")) {
                    if (109 == nextCmd) {
                        isTest = true;
                        nextCmd = -1;

                        // Posted only for a positive slot number and a matching board; zeroing the
                        // slot afterwards also makes the summary 102 message carry arg1 0.
                        if (currentCmd.getSlotNo() > 0) {
                            if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                                Message msg = handler.obtainMessage();
                                msg.what = 109;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = 0;
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            } else {
                                LogUtil.getInstance().logError("DriveControlLattice",
                                        "commondAnalyse() CMD_SELECT_SLOTNO getBoardGrp: " + currentCmd.getBoardGrp());
                            }
                        }
                    } else if (107 == nextCmd) {
                        isTest = true;
                        LogUtil.getInstance().logInfo("DriveControlLattice",
                                "commondAnalyse() getSlotNo: " + currentCmd.getSlotNo()
                                        + " getBoardGrp: " + currentCmd.getBoardGrp()
                                        + " getTradeNo: " + currentCmd.getTradeNo());
                        nextCmd = -1;
                        // A matching board moves on to the vend acknowledgement; any other board
                        // ends the vend with arg2 1 and errCode 0.
                        if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                            sendVendAck(currentCmd.getSerialPortType(), currentCmd.getSlotNo(),
                                    currentCmd.getAddrNum(), currentCmd.getBoardGrp());
                        } else {
                            nextCmd = -1;
                            if (currentCmd.getSlotNo() > 0) {
                                Message msg = handler.obtainMessage();
                                msg.what = 107;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = 1;
                                currentCmd.setErrCode(0);
                                msg.obj = new MsgToSend(currentCmd);
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            }
                        }
                    } else if (108 == nextCmd) {
                        isTest = true;
                        LogUtil.getInstance().logInfo("DriveControlLattice",
                                "commondAnalyse() getSlotNo: " + currentCmd.getSlotNo()
                                        + " getBoardGrp: " + currentCmd.getBoardGrp());
                        nextCmd = -1;
                        if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                            sendVendTestAck(currentCmd.getSerialPortType(), currentCmd.getSlotNo(),
                                    currentCmd.getAddrNum(), currentCmd.getBoardGrp());
                        } else {
                            nextCmd = -1;
                            if (currentCmd.getSlotNo() > 0) {
                                Message msg = handler.obtainMessage();
                                msg.what = 108;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = 1;
                                currentCmd.setErrCode(0);
                                msg.obj = new MsgToSend(currentCmd);
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            }
                        }
                    } else if (113 == nextCmd) {
                        // A matching board gets the cabinet-off acknowledgement; otherwise message
                        // 113 with arg2 0 ends the request.
                        if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                            sendCabinetOffAck(currentCmd.getSerialPortType(), currentCmd.getSlotNo(),
                                    currentCmd.getAddrNum(), currentCmd.getBoardGrp());
                        } else {
                            nextCmd = -1;
                            if (currentCmd.getSlotNo() > 0) {
                                Message msg = handler.obtainMessage();
                                msg.what = 113;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = 0;
                                currentCmd.setErrCode(0);
                                msg.obj = currentCmd;
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            }
                        }
                    }
                } else {
                    // Slot reported empty: a selection posts arg2 -1 and, on the matching board, a
                    // vend is reported with arg2 1 and no acknowledgement is sent. Test vends and
                    // cabinet off still acknowledge a matching board as when data exists.
                    if (109 == nextCmd) {
                        isTest = true;
                        nextCmd = -1;

                        if (currentCmd.getSlotNo() > 0) {
                            if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                                Message msg = handler.obtainMessage();
                                msg.what = 109;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = -1;
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            } else {
                                LogUtil.getInstance().logError("DriveControlLattice",
                                        "commondAnalyse() STATUS_DO_SELECT not exit getBoardGrp: " + currentCmd.getBoardGrp());
                            }
                        }
                    } else if (107 == nextCmd) {
                        isTest = true;
                        nextCmd = -1;

                        if (currentCmd.getSlotNo() > 0) {
                            if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                                Message msg = handler.obtainMessage();
                                msg.what = 107;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = 1;
                                currentCmd.setErrCode(0);
                                msg.obj = new MsgToSend(currentCmd);
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            } else {
                                LogUtil.getInstance().logError("DriveControlLattice",
                                        "commondAnalyse() not exist getSlotNo: " + currentCmd.getSlotNo()
                                                + " m_bGroupNumber: " + currentCmd.getBoardGrp());
                            }
                        }
                    } else if (108 == nextCmd) {
                        isTest = true;
                        LogUtil.getInstance().logInfo("DriveControlLattice",
                                "commondAnalyse() not exist getSlotNo: " + currentCmd.getSlotNo()
                                        + " getBoardGrp: " + currentCmd.getBoardGrp());
                        nextCmd = -1;

                        if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                            sendVendTestAck(currentCmd.getSerialPortType(), currentCmd.getSlotNo(),
                                    currentCmd.getAddrNum(), currentCmd.getBoardGrp());
                        } else {
                            nextCmd = -1;
                            if (currentCmd.getSlotNo() > 0) {
                                Message msg = handler.obtainMessage();
                                msg.what = 108;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = 1;
                                currentCmd.setErrCode(0);
                                msg.obj = new MsgToSend(currentCmd);
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            }
                        }
                    } else if (113 == nextCmd) {
                        if (Integer.valueOf(iAddr).byteValue() == currentCmd.getBoardGrp()) {
                            sendCabinetOffAck(currentCmd.getSerialPortType(), currentCmd.getSlotNo(),
                                    currentCmd.getAddrNum(), currentCmd.getBoardGrp());
                        } else {
                            nextCmd = -1;
                            if (currentCmd.getSlotNo() > 0) {
                                Message msg = handler.obtainMessage();
                                msg.what = 113;
                                msg.arg1 = currentCmd.getSlotNo();
                                msg.arg2 = 0;
                                currentCmd.setErrCode(0);
                                msg.obj = currentCmd;
                                handler.sendMessage(msg);
                                currentCmd.setSlotNo(0);
                            }
                        }
                    }
                }

                // arg1 is read here, after any zeroing above. The object is currentCmd itself, and
                // the scan below may advance its address and slot before the message is sent, so
                // the receiver sees the advanced numbers while arg1 keeps the earlier slot.
                Message msg = handler.obtainMessage();
                msg.what = 102;
                msg.arg1 = currentCmd.getSlotNo();
                if (strDataExist.equals("01")) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 255;
                }
                currentCmd.setValueFlag(isTest);
                msg.obj = currentCmd;

                isResponseReceived = true;
                // While scanning all slots, continue with the next address up to 80
                if (queryingAllSlots) {
                    // Address 79 is followed by a query for 80; the reply for 80 resets address
                    // and slot to 0, clears the busy flag and ends the scan.
                    if (currentCmd.getAddrNum() < 80) {
                        currentCmd.setAddrNum(currentCmd.getAddrNum() + 1);
                        currentCmd.setSlotNo(currentCmd.getSlotNo() + 1);
                        queryNextSlot(currentCmd.getSerialPortType(), currentCmd.getSlotNo(),
                                currentCmd.getAddrNum(), currentCmd.getBoardGrp());
                    } else {
                        currentCmd.setAddrNum(0);
                        currentCmd.setSlotNo(0);
                        serial.setBusy(false);
                        queryingAllSlots = false;
                    }
                }
                handler.sendMessage(msg);

                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() end not m_bQueryingAllSlotNo: " + queryingAllSlots
                                + " m_iCmdType: " + currentCmdType);

            } else if (103 == cmdType) {
                // Reports presence like the slot query (arg2 0 for "01", 255 otherwise) but starts
                // no follow-up.
                String strDataExist = strCmdData.substring(8, 10);
                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() CMD_QUERY_CABINETNO dataExist: " + strDataExist);

                Message msg = handler.obtainMessage();
                msg.what = 103;
                msg.arg1 = currentCmd.getSlotNo();
                if (strDataExist.equals("01")) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 255;
                }
                handler.sendMessage(msg);

            } else if (104 == cmdType) {
                // 104 reports only the replying address; 105 and 106 below also return the two
                // parameters saved when their frames were sent.
                Message msg = handler.obtainMessage();
                msg.what = 104;
                msg.arg1 = iAddr;
                handler.sendMessage(msg);

            } else if (105 == cmdType) {
                Message msg = handler.obtainMessage();
                msg.what = 105;
                msg.arg1 = iAddr;
                msg.arg2 = extraArg;
                msg.obj = extraValue;
                handler.sendMessage(msg);

            } else if (106 == cmdType) {
                Message msg = handler.obtainMessage();
                msg.what = 106;
                msg.arg1 = iAddr;
                msg.arg2 = extraArg;
                msg.obj = extraValue;
                handler.sendMessage(msg);

            } else if (107 == cmdType) {
                Message msg = handler.obtainMessage();
                msg.what = 107;
                String strShipStatus = strCmdData.substring(8, 10);
                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() CMD_CABINETNO_ON getSlotNo : " + currentCmd.getSlotNo()
                                + " shipStatus: " + strShipStatus);

                msg.arg1 = currentCmd.getSlotNo();
                // Ship status 0 or 4 gives arg2 0, anything else 1, so "02" yields 1; the
                // test-vend branch below uses the same mapping.
                int iShipStatus = parseHexCode(strShipStatus);
                if (iShipStatus == 0 || 4 == iShipStatus) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
                currentCmd.setErrCode(0);
                msg.obj = new MsgToSend(currentCmd);
                handler.sendMessage(msg);

            } else if (108 == cmdType) {
                Message msg = handler.obtainMessage();
                msg.what = 108;
                String strShipStatus = strCmdData.substring(8, 10);
                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() CMD_CABINETNO_ON_TEST getSlotNo : " + currentCmd.getSlotNo()
                                + " shipStatus: " + strShipStatus);

                msg.arg1 = currentCmd.getSlotNo();
                int iShipStatus = parseHexCode(strShipStatus);
                if (iShipStatus == 0 || 4 == iShipStatus) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
                currentCmd.setErrCode(0);
                msg.obj = new MsgToSend(currentCmd);
                handler.sendMessage(msg);

            } else if (113 == cmdType) {
                Message msg = handler.obtainMessage();
                msg.what = 113;
                String strShipStatus = strCmdData.substring(8, 10);
                LogUtil.getInstance().logInfo("DriveControlLattice",
                        "commondAnalyse() CMD_CABINETNO_OFF getSlotNo : " + currentCmd.getSlotNo()
                                + " shipStatus: " + strShipStatus);

                msg.arg1 = currentCmd.getSlotNo();
                // Cabinet off inverts the mapping: status 0 or 4 gives arg2 1 and anything else 0,
                // and the message carries currentCmd itself.
                int iShipStatus = parseHexCode(strShipStatus);
                if (iShipStatus == 0 || 4 == iShipStatus) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = 0;
                }
                currentCmd.setErrCode(0);
                msg.obj = currentCmd;
                handler.sendMessage(msg);
            }
        } else {
            // currentCmdType and the writer's busy flag are left as they were for a frame of any
            // other length.
            LogUtil.getInstance().logError("DriveControlLattice", "commondAnalyse() iCmdLength: " + iCmdLength);
        }
    }

    // Collects hex text from the serial port and splits it into frames starting with "02" and ending with "03"
    public void onDataReceived(String strCmdData) {
        if ((strCmdData != null) && (strCmdData.length() > 0)) {
            readBuffer.append(strCmdData);
            // Waits for 20 hex characters, the shortest frame analyseResponse accepts.
            if (readBuffer.length() < 20) {
                return;
            }

            try {
                int iLength;
                int i;
                while (readBuffer.length() >= 20) {
                    // The search runs over text, so "02" at any character position starts a frame
                    // attempt. With no "02" nothing in the buffer can start a frame, so it is all
                    // discarded.
                    int iHeader = readBuffer.indexOf("02");
                    if (iHeader < 0) {
                        readBuffer.delete(0, readBuffer.length());
                        return;
                    }

                    int iTail = readBuffer.indexOf("03");
                    if (iTail < 0) {
                        return;
                    }
                    // Requires the "03" plus two more characters, room for the XOR byte, before
                    // going on.
                    if (readBuffer.length() < iTail + 4) {
                        return;
                    }

                    if (iHeader > 0) {
                        readBuffer.delete(0, iHeader);
                    }

                    String strLength = readBuffer.substring(2, 4);
                    // A length byte L means a frame of L + 4 bytes, 2L + 8 hex characters,
                    // matching buildFrame's length field; "07" needs 22 characters. With fewer the
                    // rest has not arrived yet, so the buffer is kept.
                    iLength = Integer.valueOf(strLength, 16);

                    if (readBuffer.length() < iLength * 2 + 8) {
                        LogUtil.getInstance().logInfo("DriveControlLattice", "protocolAnalyse() iLength: " + iLength);
                        return;
                    }

                    String strCmd = readBuffer.substring(0, iLength * 2 + 8);
                    // The end marker must sit four characters before the frame's end; otherwise
                    // the presumed header is skipped and the search resumes at the next "02" after
                    // it.
                    String strHeader = strCmd.substring(strCmd.length() - 4, strCmd.length() - 2);
                    if (strHeader.equals("03")) {
                        // Interpreted according to currentCmdType, the type of the last frame
                        // written.
                        analyseResponse(currentCmdType, strCmd);
                        if (readBuffer.length() > strCmd.length()) {
                            readBuffer.delete(0, strCmd.length());
                        } else {
                            readBuffer.delete(0, readBuffer.length());
                            return;
                        }
                    } else {
                        i = readBuffer.indexOf("02", 2);
                        if (i < 0) {
                            readBuffer.delete(0, readBuffer.length());
                            return;
                        }
                        readBuffer.delete(0, i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a non-hex length field, empties the buffer so the next
                // data starts a fresh search.
                if (readBuffer != null) {
                    readBuffer.delete(0, readBuffer.length());
                }
                LogUtil.getInstance().logError("DriveControlLattice", "protocolAnalyse() Exception e: " + e);
            }
        } else {
            LogUtil.getInstance().logError("DriveControlLattice",
                    "protocolAnalyse() strCmdData: " + strCmdData + " m_read_sbuff: " + readBuffer);
        }
    }

    /**
     * Sum of all bytes, wrapping at 8 bits: 0x80 + 0x90 = 0x110, kept as 0x10. buildFrame uses it
     * as the payload check byte.
     */
    public byte checksum(byte[] bytes) {
        byte result = 0;
        for (int n = 0; n < bytes.length; n++)
            result = (byte) (result + bytes[n]);

        return result;
    }

    /**
     * null or empty input gives 0 and a single byte comes back unchanged. Example: 0x02, 0x07,
     * 0x10 gives 0x05 ^ 0x10 = 0x15.
     */
    private byte xorChecksum(byte[] data) {
        if (data == null) {
            return 0;
        }
        int len = data.length;
        if (len == 0) {
            return 0;
        }
        if (len == 1) {
            return data[0];
        }
        byte cs = data[0];
        for (int i = 1; i < len; i++) {
            cs ^= data[i];
        }
        return cs;
    }

    // Frame layout: 0x02, length, command, payload..., payload sum, 0x03, XOR of all preceding bytes
    private byte[] buildFrame(byte cmdCode, byte[] addrBytes) {
        byte[] buffer;
        if (addrBytes != null) {
            // Six bytes are added around the payload: a 5-byte payload makes an 11-byte frame. A
            // null payload gives a 5-byte frame of 0x02, 1, command, 0x03, XOR.
            buffer = new byte[addrBytes.length + 6];
            System.arraycopy(addrBytes, 0, buffer, 3, addrBytes.length);
            buffer[buffer.length - 3] = (byte) checksum(addrBytes);
        } else {
            buffer = new byte[5];
        }

        buffer[0] = 2;
        // Counts command, payload and sum byte, that is the total minus header, length, end marker
        // and XOR: 11 − 4 = 7 for a 5-byte payload.
        buffer[1] = (byte) (buffer.length - 4);
        buffer[2] = cmdCode;
        buffer[buffer.length - 2] = 3;
        // The XOR covers every byte before the last, header and end marker included, so it must be
        // computed after all other fields are written.
        byte[] tempBuffer = new byte[buffer.length - 1];
        System.arraycopy(buffer, 0, tempBuffer, 0, tempBuffer.length);
        buffer[buffer.length - 1] = xorChecksum(tempBuffer);

        return buffer;
    }

    private void sendFrame(int cmdType, byte cmdCode, byte[] addrBytes) {
        writeData(cmdType, buildFrame(cmdCode, addrBytes));
    }

    public void writeData(int cmdType, byte[] bytessMsg) {
        // Reply timeout depends on the command type
        long lv_msec = 1000;

        // A vend (107) waits 5000 ms and cabinet off (113) 10000 ms.
        if (107 == cmdType || 108 == cmdType) {
            lv_msec = 5000;
        } else if (113 == cmdType) {
            lv_msec = 10000;
        }

        // Drops partial text left from an earlier reply so it cannot be joined to the new one.
        readBuffer.delete(0, readBuffer.length());

        // The port comes from currentCmd rather than from cmdType, so currentCmd must already
        // describe the command; values other than 1 to 4 fall back to port 1.
        if (1 == currentCmd.getSerialPortType()) {
            serial.send(1, cmdType, lv_msec, bytessMsg, false);
        } else if (2 == currentCmd.getSerialPortType()) {
            serial.send(2, cmdType, lv_msec, bytessMsg, false);
        } else if (3 == currentCmd.getSerialPortType()) {
            serial.send(3, cmdType, lv_msec, bytessMsg, false);
        } else if (4 == currentCmd.getSerialPortType()) {
            serial.send(4, cmdType, lv_msec, bytessMsg, false);
        } else {
            serial.send(1, cmdType, lv_msec, bytessMsg, false);
        }

        LogUtil.getInstance().logData("DriveControlLattice",
                "writeData 串口 ---> " + currentCmd.getSerialPortType()
                        + " 命令 ---> " + cmdType + " bytessMsg: " + ByteUtils.bytesToHexString(bytessMsg));
        TcnVendIF.getInstance().LoggerDebug("DriveControlLattice",
                "writeData 串口 ---> " + currentCmd.getSerialPortType()
                        + " 命令 ---> " + cmdType + " bytessMsg: " + ByteUtils.bytesToHexString(bytessMsg));
    }

    /**
     * Groups 0 to 9 map to the same number; any other value, including -1, gives -1. queryBasic
     * sends the result as arg2 of message 111.
     */
    private int toAddressIndex(byte boardGroup) {
        int index = -1;

        if (boardGroup == 0) {
            index = 0;
        } else if (boardGroup == 1) {
            index = 1;
        } else if (boardGroup == 2) {
            index = 2;
        } else if (boardGroup == 3) {
            index = 3;
        } else if (boardGroup == 4) {
            index = 4;
        } else if (boardGroup == 5) {
            index = 5;
        } else if (boardGroup == 6) {
            index = 6;
        } else if (boardGroup == 7) {
            index = 7;
        } else if (boardGroup == 8) {
            index = 8;
        } else if (boardGroup == 9) {
            index = 9;
        }
        return index;
    }
}
