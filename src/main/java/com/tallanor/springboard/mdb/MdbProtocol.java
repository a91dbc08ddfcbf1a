/*
 * Drives a cash and card peripheral bus through one shared singleton. It builds short byte frames
 * (first byte, length byte, payload, additive checksum), writes them through a SerialWriteThread,
 * and parses the hex replies back into device presence, tube inventories, credited balance and
 * pending card records. Every frame reaches the port through writeData. When the sender reports
 * busy, the frame is instead wrapped in a MsgToSend and posted as Handler message 70, the form
 * handleBusy accepts and reposts until the sender is free. currentFrame holds the last frame sent,
 * with its retry count, slot, amount text and trade number, and reply handlers read it to know
 * what a reply answers. Incoming text is buffered and framed by protocolAnalyse and dispatched by
 * analyseCommand on the first byte, which reports to the caller through numbered Handler messages.
 * init must run first because it creates the sender and stores the Handler that every send, report
 * and timer needs.
 */
package com.tallanor.springboard.mdb;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.TcnDrivesConstant;
import com.tallanor.springboard.drive.MsgToSend;
import com.tallanor.springboard.drive.SerialWriteThread;
import com.tallanor.springboard.log.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MDB协议管理类（单例）：负责协议拼包、发送调度、设备状态维护、出币出钞业务下发及协议回包解析。
 */
public class MdbProtocol {
    /** 协议流式解析缓存 */
    private volatile StringBuffer readBuffer = new StringBuffer();
    /**
     * Set by the first init call only; later init calls log and return, so the Handler, sender,
     * payout timeout and tube counts from that first call stay for the life of the singleton.
     */
    private volatile boolean initialized = false;

    /** 币种精度（1:1位小数，2:2位小数，3:无小数） */
    private volatile int paperDecimalCount = 1;
    /**
     * Like paperDecimalCount, set from the decimal byte of a "49" coin report: "01" stores 1, "02"
     * stores 2, "00" stores 3, and any other byte leaves the previous value. getCoinDecimal and
     * payOutCoin turn 1, 2 and 3 into multipliers 10, 100 and 1.
     */
    private volatile int coinDecimalCount = 1;
    /**
     * Set from the decimal byte of a long "48" reply to a card reset (currentFrame command 24)
     * with the same 01/02/00 mapping; getChangeDecimal turns it into the multiplier used to scale
     * card amounts, so at the initial 1 a price of "2.5" is sent as 25.
     */
    private volatile int changeDecimalCount = 1;

    /** 重发控制计数 */
    private volatile int reSendCount = 0;
    /**
     * Incremented by writeData each time command 47 is written and zeroed by reqStopCardPay just
     * before a new stop frame, by a "4D" reply while cmdType is 47, and by sendReData once it
     * passes 15. While above 0, reqCardPay rejects requests with message 62 and sendMoneyToCard
     * sends nothing.
     */
    private volatile int reSendStopPayCount = 0;
    /**
     * Time of the last parsed reply packet, stamped by analyseCommand; payOutCash only logs it
     * when it is more than 20 s old and does not refuse because of it.
     */
    private volatile long lastReceiveTime = 0L;

    /** 余额与找零模式相关状态 */
    private volatile BigDecimal payBalance = new BigDecimal("0");
    /**
     * Amount of the payout most recently started by payOutPaper or payOutCoin, in money; the "53"
     * and "54" handlers subtract the dispensed amount from it to find how much went unpaid, and
     * the "53" start reply deducts it from payBalance.
     */
    private volatile BigDecimal payOutMoney = new BigDecimal("0");
    /**
     * Total coin value from the latest "49" tube report: the sum of denomination times count
     * divided by the decimal multiplier. payOutCoin refuses amounts above it and reports it in
     * message 41; coinPreStorage is a separate change-mode total and is not checked here.
     */
    private volatile BigDecimal balanceCoin = new BigDecimal("0");
    /**
     * Note total from the latest "48" tube report, built the same way as balanceCoin; payOutPaper
     * refuses any amount above it and posts message 40 with this value.
     */
    private volatile BigDecimal balancePaper = new BigDecimal("0");
    /**
     * Credited by each "4C" reply only while change mode is on, in money; resetStorage sets it
     * back to 0 and getTotalBalance adds it to paperPreStorage.
     */
    private volatile BigDecimal coinPreStorage = new BigDecimal("0");
    /**
     * Credited by each "4B" reply only while change mode is on; it is cleared and summed together
     * with coinPreStorage.
     */
    private volatile BigDecimal paperPreStorage = new BigDecimal("0");

    /** 设备初始化发送状态 */
    private volatile int initCoinSent = 0;
    /**
     * Set to 1 by sendPaperSetup and sendPaperSetupValue; a "47" reply sets paperDeviceReady only
     * when this is 1, and the value travels as arg2 of message 15. initCoinSent plays the same
     * part for "46" replies and message 6.
     */
    private volatile int initPaperSent = 0;
    /**
     * Set true by a "46" reply once coin setup was sent, and false otherwise; a status of "10"
     * clears it again through parseStatusCode in the same reply.
     */
    private volatile boolean coinDeviceReady = false;
    private volatile boolean paperDeviceReady = false;
    /**
     * True from a "53" reply with sub-code "01" until the matching "02" (or a "4B" reply); while
     * true, payOutCash refuses with message 61, isPayingOut reports busy, and note payout frames
     * are not resent by sendReData or sendDatas.
     */
    private volatile boolean paperPayingOut = false;
    /**
     * Set when a payout frame is started or resent, and cleared by "4B", "4C" and coin "54" end
     * replies, by the last step of a "53" chain, by sendReDatas after too many repeats, and by the
     * 20 s timeouts in isPayingOut and isPayOutTimedOut; while true payOutCash starts nothing new.
     */
    private volatile boolean payOutInProgress = false;
    /**
     * Set when a "49" report shows a different coin total or a "54" start reply arrives, and
     * cleared by payOutCoin; while true, coin payout frames (first byte 84) are dropped by
     * sendReData and sendDatas instead of being resent.
     */
    private volatile boolean coinChanged = false;
    /**
     * Set when a "48" report shows a different note total, cleared when the total matches or
     * payOutPaper starts; while true, note payout frames (first byte 83) are not resent.
     */
    private volatile boolean paperChanged = false;

    /** 找零策略与设备存在状态 */
    private volatile int paperChangeType = 0;
    /**
     * Chooses where "4B"/"4C" credits go: true adds them to the pre-storage totals and the
     * reserve/payout pair lists, false adds them to payBalance, which payOutCash pays from.
     */
    private volatile boolean changeModeEnabled = false;
    /**
     * Set true by a "46" reply with status "00" and false by status "10"; parseStatusCode also
     * clears it on status "10" from any reply. Note tube reports ("48" outside a card reset) are
     * parsed only while this is true.
     */
    private volatile boolean coinDeviceExist = false;
    /**
     * Set by "47" replies: status "00" sets it, "11" clears it. A "49" coin tube report is ignored
     * unless this is true.
     */
    private volatile boolean paperDeviceExist = false;
    /**
     * Set true by every "4F" reply and by reset replies without status "12", false by status "12";
     * while false, reqCardPay and sendMoneyToCard send a card reset instead of their request, and
     * isCardPayable reports false.
     */
    private volatile boolean cardDeviceExist = false;
    /**
     * Set true by every parsed packet and false when payOutCash starts a payout. isPayOutTimedOut
     * treats false as still waiting, so a second payout cannot start until at least one reply has
     * arrived after the first.
     */
    private volatile boolean commandPending = false;
    /**
     * True from an accepted card pay request until a "4F" result or a "4D" reply to a stop
     * (cmdType 47). While true and inside payOutTimeoutMillis, reqStopCardPay defers the stop and
     * reqCardPay rejects requests for another slot.
     */
    private volatile boolean cardPayWaiting = false;
    private volatile boolean dataReceived = false;

    /**
     * Consecutive absent answers from the coin device: -1 before any answer, 0 after a present
     * answer, then +1 per absent answer, capped at 100. Above 1 the device counts as absent, and
     * sendLoopHeart stops completely once all three counters are above 1.
     */
    private volatile int coinNotExistCount = -1;
    /**
     * Same counting for the note device, driven by "47" replies: status "00" resets it to 0 and
     * "11" increments it.
     */
    private volatile int paperNotExistCount = -1;
    /**
     * Same counting for the card device, driven by replies to a card reset (command 24): status
     * "12" increments it. Above 1 every card method returns early or answers with message 48 and
     * arg1 -1.
     */
    private volatile int cardNotExistCount = -1;
    /**
     * Slot of the last accepted card pay request; reported back in message 46 on a "4D"
     * acknowledgement and in message 48 on a "4F" result.
     */
    private volatile int reqCardSlotNo = -1;

    /**
     * 0 after a "4B" credit, 1 after a "4C" credit, -1 before either. payOutCash uses it to split
     * notes first, coins first, or (for -1) send everything to payOutPaper.
     */
    private volatile int payMethod = -1;
    /**
     * Set from init's paperTubeCount and by sendCoinSetupValue; sendCoinSetup writes it into bytes
     * 3 and 4 as a high and low byte, or 0xFF 0xFF while it is negative.
     */
    private volatile int openPaperData = -1;
    /**
     * Set from init's coinTubeCount and by sendPaperSetupValue; sendPaperSetup encodes it the same
     * way in its frame.
     */
    private volatile int openCoinData = -1;
    private volatile int lastCoinDispense = -1;
    private volatile int lastPaperDispense = -1;

    /**
     * Chosen by payOutCash: 0 when only payOutPaper is used, 1 when only payOutCoin is used, 2
     * when notes go out first and remainCoinPayout follows in coins; -1 before a choice.
     */
    private volatile int payOutMode = -1;
    /**
     * Starts at -1, is incremented by writeData for commands 30 and 31, and is zeroed by
     * payOutCash before a payout and by the end branches of "53"/"54". sendReData stops resending
     * a payout once it is above 10, and reqCardPay rejects card requests with message 64 while it
     * is above 0.
     */
    private volatile int payOutCount = -1;
    /**
     * Incremented for each write of commands 50 and 51 and zeroed by a "52" reply; above 0
     * reqCardPay posts message 58, and above 30 sendReData drops the resend.
     */
    private volatile int cardPayShipCount = -1;
    /**
     * Incremented for each write of command 49, zeroed by sendMoneyToCard before its frame and by
     * a "4E" reply; above 0 reqCardPay posts message 58, and above 30 sendReData gives up.
     */
    private volatile int cardUploadCount = -1;

    /**
     * init's seconds times 1000; it bounds how long a card pay request counts as waiting in
     * reqCardPay and reqStopCardPay. It stays -1 until init runs, so no request counts as waiting
     * before that.
     */
    private volatile long payOutTimeoutMillis = -1L;
    /**
     * Stamped when a payout is started, resent or answered; isPayOutTimedOut measures from it, so
     * payOutCash waits at least 2 s after any of these events.
     */
    private volatile long busyStartTime = -1L;
    /**
     * Stamped together with busyStartTime when a payout starts or is resent; isPayingOut clears
     * payOutInProgress once 20 s have passed since it. The initial -1 makes that span huge, so the
     * first check clears the flag.
     */
    private volatile long busyEndTime = -1L;
    private volatile long lastSendTime = -1L;
    /**
     * Time of the last accepted card pay request; reqCardPay and reqStopCardPay compare the
     * elapsed time with payOutTimeoutMillis.
     */
    private volatile long cardPayStartTime = -1L;

    private volatile boolean cardPayRequested = false;
    /**
     * Set to 0 just before a card pay frame and incremented when writeData writes command 46, so
     * it reads 1 while that frame awaits its "4D" acknowledgement. While above 0 sendMoneyToCard
     * sends nothing, and sendReData gives up after 15.
     */
    private volatile int sendCardDataCount = -1;
    /**
     * Command number of the last frame passed to writeData. "4D" replies are read according to it,
     * isCardPayable refuses while it is one of the card commands, and "4E"/"52" replies reset it
     * to -1.
     */
    private volatile int cmdType = -1;
    /**
     * Slot of the waiting card pay; inside the waiting window a new request passes only for this
     * same slot and only after sendCardDataCount is back to 0.
     */
    private volatile int slotNoPay = -1;

    /**
     * Amount text of the last accepted card pay request, echoed as obj of messages 46 and 48.
     */
    private volatile String cardPayAmount = null;
    /**
     * Coin amount, as text, still to pay after the note queue empties in payout mode 2; the "53"
     * end handler passes it to payOutCoin and then sets it back to null.
     */
    private volatile String remainCoinPayout = null;
    /**
     * Frame most recently sent or rebuilt. buildFrame changes this one object in place, later
     * sends reuse its amount text and trade number as defaults, and reply handlers read its
     * command, slot and trade number.
     */
    private volatile MsgToSend currentFrame = new MsgToSend();

    /** 待处理队列与缓存 */
    private CopyOnWriteArrayList<MdbRecord> cashRecords = null;
    /**
     * Created on the first payCardSuccess or payCardFail. While it holds entries, reqCardPay
     * rejects requests with message 58, and checkQueuedCardShip resends its head until a "52"
     * reply with status "00" removes it by trade number.
     */
    private CopyOnWriteArrayList<MdbRecord> cardShipRecords = null;
    /**
     * Pairs of (denomination × divisor, count) from "49" reports in first-seen order; the change
     * planners copy them to arrays and splitChange tries the last index first.
     */
    private CopyOnWriteArrayList<IntPair> coinTubes = new CopyOnWriteArrayList<>();
    /**
     * One pair per raw "4C" amount seen in change mode, each credit adding 1 to its count;
     * resetStorage clears it.
     */
    private CopyOnWriteArrayList<IntPair> paperReserve = new CopyOnWriteArrayList<>();
    /**
     * Pairs of (denomination × divisor, count) from "48" reports, used by the note change planners
     * in the same way coinTubes is used for coins.
     */
    private CopyOnWriteArrayList<IntPair> paperTubes = new CopyOnWriteArrayList<>();
    /**
     * One pair per raw "4B" amount seen in change mode, counted like paperReserve and cleared by
     * resetStorage.
     */
    private CopyOnWriteArrayList<IntPair> paperPayouts = new CopyOnWriteArrayList<>();
    /**
     * Note values still to dispense, one entry per bill, filled by buildPaperChangeList; the "53"
     * end handler removes the head and pays out the next entry.
     */
    private CopyOnWriteArrayList<Integer> paperChangeQueue = new CopyOnWriteArrayList<>();

    /** 回调与发送器 */
    private Handler handler = null;
    /**
     * Created and started by init; before that most send methods return at once because they test
     * it for null.
     */
    private SerialWriteThread protocolSender = null;

    /**
     * Single shared instance; every field above belongs to it, so all callers see one device
     * state.
     */
    private static MdbProtocol instance;

    /** 单例入口 */
    public static synchronized MdbProtocol getInstance() {
        // The method is synchronized, so the null check and the creation happen together and two
        // threads cannot each build an instance.
        if (instance == null)
            instance = new MdbProtocol();
        return instance;
    }

    /**
     * 初始化协议发送器与定时心跳
     */
    public void init(Handler handler, int paperChangeType, BigDecimal coinPreStorage, BigDecimal paperPreStorage,
            int paperTubeCount, int coinTubeCount, long payOutTimeoutSec) {
        // Logged before the guard, so a repeated init call leaves a trace even though it changes
        // nothing.
        LogUtil.getInstance().i("MdbProtocol",
                "init paperChangeType: " + paperChangeType + " dCoinPreStorage: " + coinPreStorage
                        + " dPaperPreStorage: " + paperPreStorage + " OpenPaperData: " + paperTubeCount
                        + " OpenCoinData: " + coinTubeCount + " payoutTime: " + payOutTimeoutSec);

        if (initialized)
            return;
        initialized = true;
        // Seconds to milliseconds, e.g. 30 gives 30000; this is read only by the card pay waiting
        // window.
        payOutTimeoutMillis = payOutTimeoutSec * 1000L;
        this.paperChangeType = paperChangeType;
        this.coinPreStorage = coinPreStorage;
        this.paperPreStorage = paperPreStorage;
        this.openPaperData = paperTubeCount;
        this.openCoinData = coinTubeCount;
        // The writer thread starts before the Handler is attached to it, and both exist before the
        // first message 38 below can fire.
        protocolSender = new SerialWriteThread();
        protocolSender.startWriter();
        this.handler = handler;
        protocolSender.setHandler(handler);
        // Posts message 38 with arg1 0 and obj true after 2 s, the same message sendLoopHeart
        // reschedules with its next step in arg1; removing any pending 38 first keeps a single
        // timer.
        if (this.handler != null) {
            Message msg = this.handler.obtainMessage();
            msg.what = 38;
            msg.arg1 = 0;
            msg.obj = true;
            this.handler.removeMessages(38);
            this.handler.sendMessageDelayed(msg, 2000L);
        }
    }

    /**
     * False before init, since there is no sender to be busy.
     */
    public boolean isSenderBusy() {
        return protocolSender != null ? protocolSender.isBusy() : false;
    }

    /**
     * False while the last written command is 49, 50, 51 or 59, or while the card device is not
     * confirmed present; "4E" and "52" replies set cmdType back to -1, which lets card payment
     * through again.
     */
    public boolean isCardPayable() {
        LogUtil.getInstance().i("MdbProtocol", "isCardCanPay m_iCmdType: " + cmdType + " m_bCardDeviceExist: "
                + cardDeviceExist);
        return (50 == cmdType || 51 == cmdType || 49 == cmdType || 59 == cmdType || !cardDeviceExist) ? false : true;
    }

    /**
     * 更新硬币管余额（支持累加/覆盖）
     */
    private void addCoinTube(boolean accumulate, int denomination, int count) {
        // Looks the tube up by denomination. Overwrite mode replaces the count. Accumulate mode
        // adds only when the stored count is already above 0, so a stored 3 plus 4 becomes 7 but a
        // stored 0 plus 4 stays 0. Unknown denominations are appended, and denominations missing
        // from a later report keep their old count.
        boolean exists = false;
        // An empty list takes the first pair as given, even in accumulate mode.
        if (coinTubes.size() < 1) {
            coinTubes.add(new IntPair(denomination, count));
            return;
        }
        for (IntPair pair : coinTubes) {
            if (pair.getFirst() != denomination)
                continue;
            exists = true;
            pair.setFirst(denomination);
            if (accumulate) {
                if (pair.getSecond() > 0)
                    pair.setSecond(pair.getSecond() + count);
            } else {
                pair.setSecond(count);
            }
            break;
        }
        if (!exists) {
            coinTubes.add(new IntPair(denomination, count));
        }
    }

    /**
     * 累加纸币储备量
     */
    private void addPaperReserve(int denomination, int count) {
        // Unlike the tube updaters, this adds with no condition on the stored count: (500, 1) plus
        // another 500 gives (500, 2), and a new amount is appended with its count.
        boolean exists = false;
        if (paperReserve.size() < 1) {
            paperReserve.add(new IntPair(denomination, count));
            return;
        }
        for (IntPair pair : paperReserve) {
            if (pair.getFirst() != denomination)
                continue;
            exists = true;
            pair.setSecond(pair.getSecond() + count);
            break;
        }
        if (!exists) {
            paperReserve.add(new IntPair(denomination, count));
        }
    }

    /**
     * 更新纸币管余额（支持累加/覆盖）
     */
    private void updatePaperTube(boolean accumulate, int denomination, int count) {
        // Same rules as addCoinTube applied to the note tubes: overwrite replaces the count, and
        // accumulate adds only onto a stored count above 0.
        boolean exists = false;
        if (paperTubes.size() < 1) {
            paperTubes.add(new IntPair(denomination, count));
            return;
        }
        for (IntPair pair : paperTubes) {
            if (pair.getFirst() != denomination)
                continue;
            exists = true;
            pair.setFirst(denomination);
            if (accumulate) {
                if (pair.getSecond() > 0)
                    pair.setSecond(pair.getSecond() + count);
            } else {
                pair.setSecond(count);
            }
            break;
        }
        if (!exists) {
            paperTubes.add(new IntPair(denomination, count));
        }
    }

    /**
     * 累加纸币出款记录
     */
    private void addPaperPayout(int denomination, int count) {
        // Adds with no condition, like addPaperReserve, so each "4B" amount in change mode raises
        // its own count by one.
        boolean exists = false;
        if (paperPayouts.size() < 1) {
            paperPayouts.add(new IntPair(denomination, count));
            return;
        }
        for (IntPair pair : paperPayouts) {
            if (pair.getFirst() != denomination)
                continue;
            exists = true;
            pair.setSecond(pair.getSecond() + count);
            break;
        }
        if (!exists) {
            paperPayouts.add(new IntPair(denomination, count));
        }
    }

    /**
     * 处理忙状态重试逻辑
     */
    public void handleBusy(MsgToSend message) {
        // Needs init's Handler to repost; a null message is ignored.
        if (handler == null)
            return;
        if (message == null)
            return;

        LogUtil.getInstance().i("MdbProtocol",
                "handleBusyMessage cmdType: " + message.getCmdType() + " getDataBytes: "
                        + ByteUtils.bytesToHexString(message.getBData()));
        // Dropped once retried more than maxCount times; with the maxCount of 20 set by
        // sendWithDelay, a message passes this check 21 times.
        if (message.getCurrentCount() > message.getMaxCount()) {
            LogUtil.getInstance().i("MdbProtocol", "handleBusyMessage getCurrentCount: " + message.getCurrentCount()
                    + " getMaxCount: " + message.getMaxCount());
            return;
        }

        // Also dropped once older than its overtime span. At 50 ms per repost, 21 passes take
        // about 1050 ms, so for a 2000 ms span the count limit is reached first. abs keeps a
        // backwards clock step from producing a negative age.
        long elapsed = Math.abs(System.currentTimeMillis() - message.getCmdTime());
        if (message.getCmdOverTimeSpan() < elapsed) {
            LogUtil.getInstance().i("MdbProtocol", "handleBusyMessage getOverTimeSpan: "
                    + message.getCmdOverTimeSpan() + " abTimeSpan: " + elapsed);
            return;
        }

        message.setCurrentCount(message.getCurrentCount() + 1);
        LogUtil.getInstance().i("MdbProtocol",
                "handleBusyMessage getCurrentCount: " + message.getCurrentCount());

        // While the sender is still busy, the same MsgToSend goes back as message 70 after 50 ms,
        // in the same form sendWithDelay posts; otherwise it is written now.
        if (isSenderBusy()) {
            Message retry = handler.obtainMessage();
            retry.what = 70;
            retry.arg1 = message.getCmdType();
            retry.obj = message;
            handler.sendMessageDelayed(retry, 50L);
        } else {
            // The count reset applies to the frame being replaced; sendDatas then makes the queued
            // message the current frame with its own count.
            currentFrame.setCurrentCount(0);
            sendDatas(message);
        }
    }

    /**
     * 循环发送初始化/心跳命令，驱动多设备状态机
     */
    public void sendLoopHeart(boolean first, int type, int arg2) {
        // Needs the Handler both to send nothing-or-something and to schedule the next step.
        if (handler == null)
            return;
        // With all three devices counted absent (each counter above 1), nothing is sent and no
        // message 38 is scheduled, which ends the loop until something posts 38 again.
        if (paperNotExistCount > 1 && coinNotExistCount > 1 && cardNotExistCount > 1) {
            LogUtil.getInstance().i("MdbProtocol",
                    "sendLoopHeart() doType: " + type + " m_iCoinDeviceNotExistCount: " + paperNotExistCount
                            + " m_iCoinDeviceNotExistCount: " + paperNotExistCount
                            + " m_iCardDeviceNotExistCount: " + cardNotExistCount);
            return;
        }

        // Default next step when a branch does not choose one. Counters at -1 count as present, so
        // on a fresh start the steps run 0, 1, 2, 3, 4 and back to 0: coin setup, paper setup,
        // card init, card disable, card reset.
        int nextType = 4;
        // 是否已下发命令：已下发则等待更久
        boolean commandSent;
        // Step 0 sets up the coin device when it is present or note change is configured
        // (paperChangeType > 0), else the paper device, else resets the card reader. The next step
        // skips paper setup when the paper device is absent.
        if (type == 0) {
            if (coinNotExistCount <= 1 || paperChangeType > 0) {
                sendCoinSetup();
                if (paperNotExistCount <= 1) {
                    nextType = 1;
                } else {
                    nextType = 2;
                }
                commandSent = true;
            } else if (paperNotExistCount <= 1) {
                sendPaperSetup();
                commandSent = true;
                nextType = 3;
            } else {
                if (cardNotExistCount > 1) {
                    commandSent = false;
                } else {
                    sendCardReset();
                    commandSent = true;
                }
                nextType = 0;
            }
        } else if (1 == type) {
            // Step 1 sets up paper. With paper absent but coin present it sends card init and
            // jumps to 3. With both absent, only a card reset remains and the loop restarts at 0.
            if (paperNotExistCount <= 1) {
                sendPaperSetup();
                if (coinNotExistCount <= 1) {
                    nextType = 2;
                } else {
                    nextType = 3;
                }
                commandSent = true;
            } else if (coinNotExistCount <= 1) {
                sendCardInit();
                commandSent = true;
                nextType = 3;
            } else {
                if (cardNotExistCount > 1) {
                    commandSent = false;
                } else {
                    sendCardReset();
                    commandSent = true;
                }
                nextType = 0;
            }
        } else if (2 == type) {
            // Step 2 sends card init unless the coin device is absent and no note change is
            // configured. After card init the next step is 3 with paper present, 0 with card
            // absent, and otherwise the default 4. In the coin-absent case it disables the card
            // with paper present, or resets it and restarts at 0.
            if (coinNotExistCount > 1 && paperChangeType <= 0) {
                if (paperNotExistCount <= 1) {
                    sendCardDisable();
                    commandSent = true;
                } else {
                    if (cardNotExistCount <= 1) {
                        sendCardReset();
                        commandSent = true;
                    } else {
                        commandSent = false;
                    }
                    nextType = 0;
                }
            } else {
                sendCardInit();
                commandSent = true;
                if (paperNotExistCount <= 1) {
                    nextType = 3;
                } else if (cardNotExistCount > 1) {
                    nextType = 0;
                }
            }
        } else if (3 == type) {
            // Step 3 disables the card reader when the paper device is present. With paper absent
            // it only resets a present card, then returns to 0.
            if (paperNotExistCount > 1) {
                if (cardNotExistCount <= 1) {
                    sendCardReset();
                    commandSent = true;
                } else {
                    commandSent = false;
                }
                nextType = 0;
            } else {
                sendCardDisable();
                commandSent = true;
                if (cardNotExistCount > 1) {
                    nextType = 0;
                }
            }
        } else if (4 == type) {
            // Step 4 resets the card reader when present, and the sequence restarts at 0 either
            // way.
            if (cardNotExistCount <= 1) {
                sendCardReset();
                commandSent = true;
            } else {
                commandSent = false;
            }
            nextType = 0;
        } else if (coinNotExistCount <= 1) {
            sendCoinSetup();
            if (paperNotExistCount <= 1) {
                nextType = 1;
            } else {
                nextType = 2;
            }
            commandSent = true;
        } else if (paperNotExistCount > 1) {
            nextType = 0;
            commandSent = false;
        } else {
            sendPaperSetup();
            if (coinNotExistCount > 1) {
                nextType = 3;
            } else {
                nextType = 2;
            }
            commandSent = true;
        }

        // arg2 carries the round count; a count of Integer.MAX_VALUE starts over at 1 instead of
        // overflowing.
        int retryCount = (arg2 >= Integer.MAX_VALUE ? 0 : arg2) + 1;
        LogUtil.getInstance().i("MdbProtocol",
                "sendLoopHeart iNextDo: " + nextType + " doInit: " + first + " doType: " + type + " count: "
                        + retryCount);

        Message msg = handler.obtainMessage();
        msg.what = 38;
        msg.arg1 = nextType;
        msg.arg2 = retryCount;
        // On the first pass obj is true unless the sequence wrapped to 0. The next round comes 10
        // s later after a command was sent, and 5 s later when nothing was sent.
        if (first) {
            msg.obj = nextType != 0;
            // hasMessages(38) keeps a single pending loop timer; when one already exists this call
            // schedules nothing.
            if (!handler.hasMessages(38)) {
                if (commandSent)
                    handler.sendMessageDelayed(msg, 10000L);
                else
                    handler.sendMessageDelayed(msg, 5000L);
            }
        } else if (retryCount < 10) {
            // Later passes below 10 rounds use the same 10 s / 5 s spacing with obj false.
            msg.obj = false;
            if (!handler.hasMessages(38)) {
                if (commandSent)
                    handler.sendMessageDelayed(msg, 10000L);
                else
                    handler.sendMessageDelayed(msg, 5000L);
            }
        } else {
            // From the tenth round on, spacing depends on how many devices are counted absent,
            // where coin absence counts only when paperChangeType <= 0. It is 30 s for two or
            // three absent devices, 20 s for exactly one, and 10 s for none.
            msg.obj = false;
            if (!handler.hasMessages(38)) {
                if ((coinNotExistCount > 1 && paperChangeType <= 0) || paperNotExistCount > 1
                        || cardNotExistCount > 1) {
                    if ((coinNotExistCount > 1 && paperChangeType <= 0) || paperNotExistCount > 1) {
                        if ((coinNotExistCount > 1 && paperChangeType <= 0) || cardNotExistCount > 1) {
                            if (paperNotExistCount > 1 || cardNotExistCount > 1)
                                handler.sendMessageDelayed(msg, 30000L);
                            else
                                handler.sendMessageDelayed(msg, 20000L);
                        } else {
                            handler.sendMessageDelayed(msg, 20000L);
                        }
                    } else {
                        handler.sendMessageDelayed(msg, 20000L);
                    }
                } else {
                    handler.sendMessageDelayed(msg, 10000L);
                }
            }
        }
    }

    /** 移除 Handler 中指定消息 */
    private void removeMessages(int what) {
        // Like the two posting helpers below, does nothing before init sets the Handler.
        if (handler == null)
            return;
        handler.removeMessages(what);
    }

    /** 立即发送 Handler 消息 */
    private void sendMessage(boolean clearExisting, int what, int arg1, int arg2, Object obj) {
        if (handler == null)
            return;
        // clearExisting removes pending messages with the same what before posting, so repeated
        // reports such as short-change notices do not pile up in the queue.
        if (clearExisting)
            handler.removeMessages(what);
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /** 延迟发送 Handler 消息 */
    private void sendMessageDelayed(boolean clearExisting, int what, int arg1, int arg2, long delayMs, Object obj) {
        if (handler == null)
            return;
        if (clearExisting)
            handler.removeMessages(what);
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        handler.sendMessageDelayed(msg, delayMs);
    }

    /**
     * Credited by "4B"/"4C" replies outside change mode, reduced by note and coin payout replies,
     * and paid out in full by requestCashStatus.
     */
    public BigDecimal getPayBalance() {
        return payBalance;
    }

    /**
     * Read on the next sendLoopHeart step and payOutCash call. Values 1 and 2 let payouts use
     * notes without an exact coin split, and only 2 builds the per-bill queue.
     */
    public void setPaperChangeType(int paperChangeType) {
        this.paperChangeType = paperChangeType;
    }

    public boolean isPayingOut() {
        // The 20 s window counts from busyEndTime; once it is exceeded payOutInProgress is cleared
        // as a side effect. paperPayingOut is not cleared here, so a note dispense still waiting
        // for its "53" end keeps this true.
        long elapsed = Math.abs(System.currentTimeMillis() - busyEndTime);
        if (elapsed > 20000L)
            payOutInProgress = false;
        return payOutInProgress || paperPayingOut;
    }

    /**
     * True whenever less than 2 s have passed since busyStartTime or no reply has arrived since
     * the last payout start (commandPending false). Between 2 s and 20 s with a reply received, it
     * returns payOutInProgress. Beyond 20 s it clears payOutInProgress and returns false.
     * payOutCash proceeds only on false.
     */
    public boolean isPayOutTimedOut() {
        long elapsed = Math.abs(System.currentTimeMillis() - busyStartTime);
        boolean result = payOutInProgress;
        if (elapsed >= 2000L && commandPending) {
            if (Math.abs(System.currentTimeMillis() - busyStartTime) > 20000L && commandPending) {
                payOutInProgress = false;
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    public void setBusy(boolean busy) {
        LogUtil.getInstance().i("MdbProtocol", "setBusy() busy: " + busy);
        // Forwards to the sender created by init.
        protocolSender.setBusy(busy);
    }

    public boolean isPaperDeviceExist() {
        return paperDeviceExist;
    }

    public boolean isCoinDeviceExist() {
        return coinDeviceExist;
    }

    /**
     * Both pre-storage totals are scaled by 100, summed and scaled back, which gives their plain
     * sum, e.g. 1.5 and 2 give 3.5; division by 100 always terminates here.
     */
    public BigDecimal getTotalBalance() {
        BigDecimal hundred = new BigDecimal("100");
        BigDecimal coin = coinPreStorage.multiply(hundred);
        return coin.add(paperPreStorage.multiply(hundred)).divide(hundred);
    }

    public BigDecimal getCoinPreStorage() {
        return coinPreStorage;
    }

    public BigDecimal getPaperPreStorage() {
        return paperPreStorage;
    }

    /**
     * Change mode sends later "4B"/"4C" credits into the pre-storage totals and pair lists instead
     * of payBalance.
     */
    public void enableChangeMode() {
        changeModeEnabled = true;
    }

    public void disableChangeMode() {
        changeModeEnabled = false;
    }

    /** 重置预设余额与纸币管理数据 */
    public void resetStorage() {
        // Tube inventories, payBalance and the balance totals stay as they are; only the
        // change-mode credits are cleared.
        coinPreStorage = new BigDecimal("0");
        paperPreStorage = new BigDecimal("0");
        paperReserve.clear();
        paperPayouts.clear();
    }

    /**
     * 计算三段十六进制数据的累加校验值（十六进制文本）
     */
    public String computeChecksumText(String statusHex, String responseHex, String checksumHex) {
        // Adds the signed bytes of the three hex parts and keeps the low byte as two hex
        // characters, e.g. "46", "03" and "000001" sum to 0x4A. Any null or empty part, or a
        // status part that decodes to nothing, gives "".
        int sum = 0;
        if (statusHex == null || statusHex.isEmpty() || responseHex == null || responseHex.isEmpty()
                || checksumHex == null || checksumHex.isEmpty())
            return "";
        byte[] statusBytes = ByteUtils.hexToBytes(statusHex);
        if (statusBytes == null || statusBytes.length < 1)
            return "";
        for (byte b : statusBytes)
            sum += b;
        // The result is refreshed after each part, so a later part that decodes to nothing leaves
        // the partial sum of the earlier parts as the result.
        String result = ByteUtils.byteToHex((byte) sum);
        byte[] responseBytes = ByteUtils.hexToBytes(responseHex);
        if (responseBytes != null && responseBytes.length >= 1) {
            for (byte b : responseBytes)
                sum += b;
            result = ByteUtils.byteToHex((byte) sum);
            byte[] checksumBytes = ByteUtils.hexToBytes(checksumHex);
            if (checksumBytes != null && checksumBytes.length >= 1) {
                for (byte b : checksumBytes)
                    sum += b;
                result = ByteUtils.byteToHex((byte) sum);
            }
        }
        return result;
    }

    /** 计算字节数组校验和 */
    public byte computeChecksum(byte... data) {
        // Sum truncated to 8 bits. Signed addition leaves the same low byte as unsigned, so 70, 3,
        // 1, 1, 44 sum to 119 (0x77) either way. Empty or null input returns 0.
        int sum = 0;
        if (data == null || data.length < 1)
            return 0;
        for (byte b : data)
            sum += b;
        return (byte) sum;
    }

    /** 按命令发送原始字节并配置超时 */
    public void writeData(int cmd, byte[] data) {
        LogUtil.getInstance().i("MdbProtocol",
                "writeData() data: " + ByteUtils.bytesToHexString(data) + " cmdType: " + cmd);
        // Records which command is in flight, so the "4D" handler and isCardPayable can read later
        // replies correctly.
        cmdType = cmd;
        dataReceived = false;

        // Reply timeout is 5 s for payout commands 30/31, 2 s for card commands 46, 47, 49, 50 and
        // 51, and 1 s for everything else. Each card or payout command also bumps its outstanding
        // counter, which the matching reply zeroes.
        long timeout = 2000L;
        if (31 == cmd || 30 == cmd) {
            timeout = 5000L;
            payOutCount++;
        } else if (50 == cmd || 51 == cmd) {
            cardPayShipCount++;
        } else if (47 == cmd) {
            reSendStopPayCount++;
        } else if (46 == cmd) {
            sendCardDataCount++;
        } else if (49 == cmd) {
            cardUploadCount++;
        } else {
            timeout = 1000L;
        }
        // A fresh MsgToSend goes with the write; currentFrame is not changed here, so callers set
        // it before calling.
        MsgToSend message = new MsgToSend();
        message.setCmdType(cmd);
        message.setBData(data);
        protocolSender.sendWithReply(TcnDrivesConstant.SERIAL_PORT_TYPE_MDB, cmd, timeout, data, false, message);
    }

    /**
     * True when ByteUtils accepts the text as digits or as a decimal number; removeCashRecord
     * calls it before parsing the amount with BigDecimal.
     */
    private boolean isHexCommand(String value) {
        return ByteUtils.isDigits(value) || ByteUtils.isDecimal(value);
    }

    /** 发送硬币机初始化指令 */
    public void sendCoinSetup() {
        // Frame: 70 (0x46, the prefix analyseCommand treats as this device's reply), length 3, a
        // constant 1, openPaperData as high and low byte, then the checksum of the first five
        // bytes.
        if (protocolSender == null)
            return;
        // Marks setup as sent, so the "46" reply sets coinDeviceReady.
        initCoinSent = 1;
        byte[] frame = new byte[6];
        frame[0] = 70;
        frame[1] = 3;
        frame[2] = 1;
        // The value is split as value / 256 and value % 256, each cut to a byte, e.g. 300 is sent
        // as 1 and 44; values above 65535 lose their upper bits.
        if (openPaperData > -1) {
            frame[3] = (Integer.valueOf(openPaperData / 256).byteValue());
            frame[4] = (Integer.valueOf(openPaperData % 256).byteValue());
        } else {
            // Bytes of -1 are 0xFF, sent while no tube count has been configured.
            frame[3] = -1;
            frame[4] = -1;
        }
        frame[5] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4]);
        // When busy, the frame is deferred through message 70 with maxCount 20 and a 2000 ms
        // window. When idle, currentFrame is rebuilt for command 6 and written. The amount text
        // and trade number of the previous frame are carried along in both cases.
        if (protocolSender.isBusy()) {
            sendWithDelay(6, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(6, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            writeData(6, frame);
        }
    }

    /** 指定值发送硬币机初始化指令 */
    public void sendCoinSetupValue(int value) {
        // Same frame as sendCoinSetup with the given value in bytes 3 and 4.
        if (protocolSender == null)
            return;
        byte high = Integer.valueOf(value / 256).byteValue();
        byte low = Integer.valueOf(value % 256).byteValue();
        initCoinSent = 1;
        byte[] frame = new byte[6];
        frame[0] = 70;
        frame[1] = 3;
        frame[2] = 1;
        frame[3] = high;
        frame[4] = low;
        frame[5] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4]);
        if (protocolSender.isBusy()) {
            sendWithDelay(6, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(6, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            // openPaperData changes only on an immediate send; a deferred send leaves the old
            // value for later sendCoinSetup calls.
            openPaperData = value;
            writeData(6, frame);
        }
    }

    /** 发送纸币机初始化命令 */
    public void sendPaperSetup() {
        // Same layout with first byte 71 (0x47, matched by the "47" reply branch), openCoinData as
        // the value, and command number 15.
        if (protocolSender == null)
            return;
        initPaperSent = 1;
        byte[] frame = new byte[6];
        frame[0] = 71;
        frame[1] = 3;
        frame[2] = 1;
        if (openCoinData > -1) {
            frame[3] = (Integer.valueOf(openCoinData / 256).byteValue());
            frame[4] = (Integer.valueOf(openCoinData % 256).byteValue());
        } else {
            frame[3] = -1;
            frame[4] = -1;
        }
        frame[5] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4]);
        if (protocolSender.isBusy()) {
            sendWithDelay(15, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(15, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            writeData(15, frame);
        }
    }

    /** 指定值发送纸币机初始化命令 */
    public void sendPaperSetupValue(int value) {
        if (protocolSender == null)
            return;
        byte high = Integer.valueOf(value / 256).byteValue();
        byte low = Integer.valueOf(value % 256).byteValue();
        initPaperSent = 1;
        byte[] frame = new byte[6];
        frame[0] = 71;
        frame[1] = 3;
        frame[2] = 1;
        frame[3] = high;
        frame[4] = low;
        frame[5] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4]);
        if (protocolSender.isBusy()) {
            sendWithDelay(15, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(15, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            // openCoinData changes only on an immediate send, as in sendCoinSetupValue.
            openCoinData = value;
            writeData(15, frame);
        }
    }

    /** 发送刷卡器初始化命令 */
    public void sendCardInit() {
        // Fixed 4-byte frame under command 25. With an idle sender, nothing at all is sent while a
        // payout is in progress. A busy sender defers the frame through message 70 without that
        // check.
        SerialWriteThread sender = this.protocolSender;
        if (sender == null)
            return;
        byte[] frame = { 72, 1, 12, 85 };
        if (sender.isBusy()) {
            sendWithDelay(25, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            if (isPayingOut())
                return;
            currentFrame = buildFrame(25, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            writeData(25, frame);
        }
    }

    /** 发送刷卡器复位命令 */
    public void sendCardReset() {
        // Command 24. Its "48" reply is recognised by currentFrame's command 24 and updates the
        // card presence counter and changeDecimalCount.
        SerialWriteThread sender = this.protocolSender;
        if (sender == null)
            return;
        byte[] frame = { 72, 1, 13, 86 };
        if (sender.isBusy()) {
            sendWithDelay(24, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            if (isPayingOut())
                return;
            currentFrame = buildFrame(24, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            writeData(24, frame);
        }
    }

    /** 关闭刷卡器 */
    public void sendCardDisable() {
        // First byte 73 under command 26, with the same busy and payout rules as sendCardInit.
        SerialWriteThread sender = this.protocolSender;
        if (sender == null)
            return;
        byte[] frame = { 73, 1, 12, 86 };
        if (sender.isBusy()) {
            sendWithDelay(26, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            if (isPayingOut())
                return;
            currentFrame = buildFrame(26, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            writeData(26, frame);
        }
    }

    /** 发起刷卡支付请求 */
    public void reqCardPay(int slotNo, String amount) {
        // Rejections answer through message 48 with arg1 -1, arg2 the slot and obj the amount. A
        // missing sender or an empty amount returns without any message.
        cardPayRequested = false;
        // Card device counted absent: answer at once without touching the device.
        if (cardNotExistCount > 1) {
            sendMessage(false, 48, -1, slotNo, amount);
            return;
        }
        LogUtil.getInstance().d("MdbProtocol",
                "reqCardPay soltNo: " + slotNo + "price: " + amount + " m_bCardDeviceExist: " + cardDeviceExist);
        // Device not confirmed yet: reject and send a reset, whose reply can confirm it for the
        // next request.
        if (!cardDeviceExist) {
            sendMessage(false, 48, -1, slotNo, amount);
            sendCardReset();
            return;
        }
        if (protocolSender == null)
            return;
        if (amount == null || amount.length() < 1)
            return;
        int scaledAmount;
        // Unacknowledged ship results take priority: message 58 is posted and the request is
        // rejected.
        if (this.cardShipRecords != null && this.cardShipRecords.size() > 0) {
            LogUtil.getInstance().d("MdbProtocol", "reqCardPay CMD_UPLOADING_CARD_PAY");
            sendMessage(true, 58, -1, -1, null);
            sendMessage(false, 48, -1, slotNo, amount);
            return;
        }
        // An outstanding stop frame (counter above 0) blocks new requests with message 62.
        if (this.reSendStopPayCount > 0) {
            LogUtil.getInstance().d("MdbProtocol",
                    "reqCardPay return m_iReSendStopPayCount: " + this.reSendStopPayCount);
            sendMessage(true, 62, -1, -1, null);
            sendMessage(false, 48, -1, slotNo, amount);
            return;
        }
        // Outstanding ship or upload frames only post message 58; unlike the checks around them,
        // these two do not stop the request.
        if (this.cardPayShipCount > 0) {
            LogUtil.getInstance().d("MdbProtocol",
                    "reqCardPay return m_iCardPayShipCount: " + this.cardPayShipCount);
            sendMessage(true, 58, -1, -1, null);
        }
        if (this.cardUploadCount > 0) {
            LogUtil.getInstance().d("MdbProtocol",
                    "reqCardPay return m_iCardUploadCount: " + this.cardUploadCount);
            sendMessage(true, 58, -1, -1, null);
        }
        // A payout frame still awaiting its result blocks card payment with message 64.
        if (this.payOutCount > 0) {
            LogUtil.getInstance().i("MdbProtocol", "reqCardPay return m_iPayOutCount: " + this.payOutCount);
            sendMessage(true, 64, -1, -1, null);
            sendMessage(false, 48, -1, slotNo, amount);
            return;
        }
        // Inside payOutTimeoutMillis of the previous request, only a repeat for the same slot
        // after its "4D" acknowledgement (sendCardDataCount 0) passes; anything else gets message
        // 65.
        if (this.cardPayWaiting && Math.abs(System.currentTimeMillis() - this.cardPayStartTime) < this.payOutTimeoutMillis) {
            LogUtil.getInstance().i("MdbProtocol", "reqCardPay return m_bIsCardPayWaiting: " + this.cardPayWaiting
                    + " m_iSendCardDataCount: " + this.sendCardDataCount + " m_iSlotNoPay: " + this.slotNoPay);
            if (this.sendCardDataCount != 0 || slotNo != this.slotNoPay) {
                sendMessage(true, 65, -1, -1, null);
                sendMessage(false, 48, -1, slotNo, amount);
                return;
            }
        }
        // Accepting the request restarts the waiting window and records the slot it belongs to.
        this.slotNoPay = slotNo;
        this.cardPayRequested = true;
        this.cardPayStartTime = System.currentTimeMillis();
        this.cardPayWaiting = true;
        // Amount in whole device units, truncated by intValue: "2.5" with changeDecimalCount 1
        // (multiplier 10) gives 25, and "2.55" also gives 25.
        scaledAmount = new BigDecimal(amount).multiply(new BigDecimal(String.valueOf(getChangeDecimal()))).intValue();
        byte[] frame = new byte[7];
        frame[0] = 77;
        frame[1] = 4;
        // Big-endian 16-bit amount, so 25 becomes 0x00 0x19; values above 65535 lose their high
        // bits. Byte 4 is a constant 1 and byte 5 the slot cut to a byte.
        frame[2] = (byte) (scaledAmount >> 8);
        frame[3] = (byte) (scaledAmount >> 0);
        frame[4] = 1;
        frame[5] = Integer.valueOf(slotNo).byteValue();
        frame[6] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
        // sendCardDataCount at 0 becomes 1 when writeData writes command 46 below.
        this.lastSendTime = System.currentTimeMillis();
        this.sendCardDataCount = 0;
        this.reqCardSlotNo = slotNo;
        this.cardPayAmount = amount;
        // The deferred path uses maxCount 30 and a 3 s window. Both paths carry the amount as
        // value text, so "4D" handling and logs see it.
        if (this.protocolSender.isBusy()) {
            sendWithDelay(46, slotNo, 30, 3000L, amount, currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(46, slotNo, 30, 30000L, amount, currentFrame.getTradeNo(), frame);
            writeData(46, frame);
        }
    }

    /** 请求停止刷卡支付 */
    public void reqStopCardPay() {
        // Sends nothing before init or when the card device is counted absent.
        if (protocolSender == null)
            return;
        if (cardNotExistCount > 1)
            return;
        // No waiting pay request means there is nothing to stop.
        if (!cardPayWaiting) {
            LogUtil.getInstance().i("MdbProtocol",
                    "reqStopCardPay return m_bIsCardPayWaiting: " + this.cardPayWaiting);
            return;
        }
        long abTimeSpan = Math.abs(System.currentTimeMillis() - this.cardPayStartTime);
        // Inside the waiting window, the stop frame is not sent. Message 66 is posted now, and
        // message 68 is delayed by the time already elapsed since the request, e.g. 4 s after the
        // request it comes 4 s later.
        if (abTimeSpan < payOutTimeoutMillis) {
            LogUtil.getInstance().i("MdbProtocol",
                    "reqStopCardPay return m_bIsCardPayWaiting: " + this.cardPayWaiting);
            sendMessage(true, 66, -1, -1, null);
            sendMessageDelayed(false, 68, -1, -1, abTimeSpan, null);
            return;
        }
        // Zeroed so that writing command 47 leaves it at 1; a "4D" reply while cmdType is 47
        // clears it together with the waiting flag.
        this.reSendStopPayCount = 0;
        LogUtil.getInstance().i("MdbProtocol", "reqStopCardPay CMD_STOP_CARD_PAY");
        // Pay frame layout with zero amount and zero slot; its checksum is 77 + 4 + 1 = 82 (0x52).
        byte[] frame = new byte[7];
        frame[0] = 77;
        frame[1] = 4;
        frame[2] = 0;
        frame[3] = 0;
        frame[4] = 1;
        frame[5] = 0;
        frame[6] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
        this.lastSendTime = System.currentTimeMillis();
        if (protocolSender.isBusy()) {
            sendWithDelay(47, -1, 200, 10000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(47, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(),
                    frame);
            writeData(47, frame);
        }
    }

    /** 缓存待发送的刷卡金额记录 */
    public void addCashRecord(int type, String amount, String token) {
        // The record is queued before sending, so the head can be resent when no "4E" confirmation
        // arrives; message 53 is rescheduled 2 s out, replacing any earlier one.
        if (cardNotExistCount > 1)
            return;
        if (this.cashRecords == null) {
            cashRecords = new CopyOnWriteArrayList<>();
        }
        cashRecords.add(new MdbRecord(type, amount, token));
        sendMoneyToCard(type, amount, token);
        if (this.handler != null) {
            this.handler.removeMessages(53);
            this.handler.sendEmptyMessageDelayed(53, 2000L);
        }
    }

    /** 重新发送队列中的第一条刷卡记录 */
    public void resendCashRecord() {
        // Resends only the head record, and only when its type is positive; later records wait
        // until the head is confirmed and removed. Message 53 is re-armed 10 s out.
        if (cashRecords == null || this.cashRecords.size() < 1)
            return;
        MdbRecord record = this.cashRecords.get(0);
        if (record != null && record.getType() > 0) {
            sendMoneyToCard(record.getType(), record.getNumber(), record.getRemark());
        }
        if (this.handler != null) {
            this.handler.removeMessages(53);
            this.handler.sendEmptyMessageDelayed(53, 10000L);
        }
    }

    /**
     * Frame starts 78 (0x4E), which the "4E" reply branch matches to remove the record by slot and
     * amount. It sends nothing while a payout runs, while a stop or pay frame is outstanding, or
     * when the price is empty.
     */
    private void sendMoneyToCard(int soltNo, String price, String remark) {
        if (isPayingOut())
            return;
        if (protocolSender == null)
            return;
        LogUtil.getInstance().d("MdbProtocol",
                "sendMoneyToCard soltNo: " + soltNo + " price: " + price + " tradeNo: " + remark);
        // Unconfirmed card device: a reset is sent instead, and the record stays queued for
        // resendCashRecord.
        if (!cardDeviceExist) {
            sendCardReset();
            return;
        }
        if (this.reSendStopPayCount > 0) {
            LogUtil.getInstance().d("MdbProtocol", "sendMoneyToCard soltNo: " + soltNo + " price: " + price
                    + " tradeNo: " + remark + " return m_iReSendStopPayCount: " + this.reSendStopPayCount);
            return;
        }
        if (this.sendCardDataCount > 0) {
            LogUtil.getInstance().d("MdbProtocol", "sendMoneyToCard soltNo: " + soltNo + " price: " + price
                    + " tradeNo: " + remark + " return m_iSendCardDataCount: " + this.sendCardDataCount);
            return;
        }
        if (protocolSender == null)
            return;
        if (price == null || price.length() < 1)
            return;
        // Same scaling as reqCardPay: the price times 10, 100 or 1 according to
        // changeDecimalCount, truncated.
        int scaledAmount = new BigDecimal(price)
                .multiply(new BigDecimal(String.valueOf(getChangeDecimal()))).intValue();
        byte[] frame = new byte[7];
        frame[0] = 78;
        frame[1] = 4;
        frame[2] = (byte) (scaledAmount >> 8);
        frame[3] = (byte) (scaledAmount >> 0);
        frame[4] = 1;
        frame[5] = Integer.valueOf(soltNo).byteValue();
        frame[6] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
        // Zeroed so that writing command 49 leaves exactly 1 outstanding until the "4E" reply.
        this.cardUploadCount = 0;
        if (protocolSender.isBusy()) {
            sendWithDelay(49, soltNo, 200, 10000L, price, remark, frame);
        } else {
            currentFrame = buildFrame(49, soltNo, 30, 30000L, price, remark, frame);
            writeData(49, frame);
        }
    }

    /** 上报刷卡支付成功 */
    public void payCardSuccess(int slotNo, String remark) {
        // The result is queued in cardShipRecords before sending, and message 60 is armed after
        // 700 ms. The frame starts 82 (0x52) with zero amount and the slot, and the record stays
        // until a "52" reply with status "00" removes it by remark.
        if (protocolSender == null)
            return;
        if (cardNotExistCount > 1)
            return;
        LogUtil.getInstance().d("MdbProtocol", "payCardSuccess soltNo: " + slotNo);
        byte[] frame = new byte[7];
        frame[0] = 82;
        frame[1] = 4;
        frame[2] = 0;
        frame[3] = 0;
        frame[4] = 1;
        frame[5] = Integer.valueOf(slotNo).byteValue();
        frame[6] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
        if (this.cardShipRecords == null) {
            cardShipRecords = new CopyOnWriteArrayList<>();
        }
        this.cardShipRecords.add(new MdbRecord(slotNo, true, null, remark));
        sendMessageDelayed(false, 60, -1, -1, 700L, null);
        if (protocolSender.isBusy()) {
            sendWithDelay(50, slotNo, 250, 15000L, currentFrame.getValueText(), remark, frame);
        } else {
            currentFrame = buildFrame(50, slotNo, 30, 30000L, currentFrame.getValueText(), remark, frame);
            writeData(50, frame);
        }
    }

    /**
     * Resend path for checkQueuedCardShip: the same frame as payCardSuccess, written at once with
     * no busy check and no new record.
     */
    private void sendCardShipSuccess(int soltNo, String remark) {
        byte[] frame = new byte[7];
        frame[0] = 82;
        frame[1] = 4;
        frame[2] = 0;
        frame[3] = 0;
        frame[4] = 1;
        frame[5] = Integer.valueOf(soltNo).byteValue();
        frame[6] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
        currentFrame = buildFrame(50, soltNo, 30, 30000L, currentFrame.getValueText(), remark, frame);
        writeData(50, frame);
    }

    /** 上报刷卡支付失败 */
    public void payCardFail(int soltNo, String remark) {
        // The failure frame has fixed bytes 0, 100, 1, 1 where the amount and slot go, so the slot
        // is kept only in the queued record; when idle, currentFrame's slot is set to -1.
        if (protocolSender == null)
            return;
        if (cardNotExistCount > 1)
            return;
        LogUtil.getInstance().d("MdbProtocol", "payCardFail payCardFail()");
        byte[] frame = new byte[7];
        frame[0] = 82;
        frame[1] = 4;
        frame[2] = 0;
        frame[3] = 100;
        frame[4] = 1;
        frame[5] = 1;
        frame[6] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
        if (this.cardShipRecords == null) {
            cardShipRecords = new CopyOnWriteArrayList<>();
        }
        this.cardShipRecords.add(new MdbRecord(soltNo, false, null, remark));
        sendMessageDelayed(false, 60, -1, -1, 700L, null);
        if (protocolSender.isBusy()) {
            sendWithDelay(51, soltNo, 250, 15000L, currentFrame.getValueText(), remark, frame);
        } else {
            currentFrame = buildFrame(51, -1, 30, 30000L, currentFrame.getValueText(), remark, frame);
            writeData(51, frame);
        }
    }

    /**
     * Resend counterpart of payCardFail, written at once for checkQueuedCardShip.
     */
    private void sendCardShipFail(int soltNo, String remark) {
        byte[] frame = new byte[7];
        frame[0] = 82;
        frame[1] = 4;
        frame[2] = 0;
        frame[3] = 100;
        frame[4] = 1;
        frame[5] = 1;
        frame[6] = computeChecksum(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
        currentFrame = buildFrame(51, -1, 30, 30000L, currentFrame.getValueText(), remark, frame);
        writeData(51, frame);
    }

    /**
     * Wraps the frame in a fresh MsgToSend (retry count 0, the given maxCount and window, stamped
     * now) and posts it as message 70 after 50 ms. currentFrame changes only when the frame is
     * finally sent.
     */
    public void sendWithDelay(int cmdType, int slotNo, int maxCount, long overtimeMillis, String valueText, String tradeNo, byte[] data) {
        if (handler == null)
            return;
        long now = System.currentTimeMillis();
        // The trailing arguments fill the time window handleBusy checks; the trade number is set
        // separately below.
        MsgToSend message = new MsgToSend(-1, cmdType, slotNo, 0, maxCount, (byte) 0, now, overtimeMillis, -1, valueText, data);
        message.setTradeNo(tradeNo);
        Message msg = handler.obtainMessage();
        msg.what = 70;
        msg.arg1 = cmdType;
        msg.obj = message;
        handler.sendMessageDelayed(msg, 50L);
    }

    /**
     * Updates the shared currentFrame in place and returns it. cmdTime, maxCount and the overtime
     * span are set only when a new object has to be created, so an existing frame keeps its
     * earlier values for those.
     */
    public MsgToSend buildFrame(int cmdType, int slotNo, int maxCount, long overtimeMillis, String valueText, String tradeNo, byte[] data) {
        long now = System.currentTimeMillis();
        if (currentFrame == null) {
            currentFrame = new MsgToSend(-1, cmdType, slotNo, 0, maxCount, (byte) 0, now, overtimeMillis, -1, valueText, data);
        } else {
            currentFrame.setCmdType(cmdType);
            currentFrame.setSlotNo(slotNo);
            currentFrame.setValueText(valueText);
            currentFrame.setBData(data);
            currentFrame.setCurrentCount(0);
        }
        currentFrame.setTradeNo(tradeNo);
        return currentFrame;
    }

    /**
     * 1 gives 10, 2 gives 100, anything else gives 1; used to turn dispensed note amounts in "53"
     * replies into money.
     */
    private int getPaperDecimal() {
        int scale = 1;
        if (1 == paperDecimalCount) {
            scale = 10;
        } else if (2 == paperDecimalCount) {
            scale = 100;
        }
        return scale;
    }

    /**
     * Same mapping for coins, used for the dispensed amount in "54" replies.
     */
    private int getCoinDecimal() {
        int scale = 1;
        if (1 == coinDecimalCount) {
            scale = 10;
        } else if (2 == coinDecimalCount) {
            scale = 100;
        }
        return scale;
    }

    /**
     * Same mapping for card amounts in reqCardPay and sendMoneyToCard.
     */
    private int getChangeDecimal() {
        int scale = 1;
        if (1 == changeDecimalCount) {
            scale = 10;
        } else if (2 == changeDecimalCount) {
            scale = 100;
        }
        return scale;
    }

    /** 纸币出款入口 */
    public void payOutPaper(BigDecimal amount) {
        if (-1 == paperDecimalCount)
            return;
        LogUtil.getInstance().v("MdbProtocol", "payOutPaperMoney money: " + amount);
        // Refuses amounts above the last reported note total and posts message 40 with that total.
        if (getPaperBalance().compareTo(amount) < 0) {
            LogUtil.getInstance().w("MdbProtocol",
                    "payOutPaperMoney CMD_SHORT_CHANGE_PAPER m_dPaperPreStorage: " + paperPreStorage);
            sendMessage(true, 40, -1, -1, String.valueOf(balancePaper));
            return;
        }
        // Only 1, 2 and 3 are accepted; any other decimal count starts no payout.
        int scale;
        if (1 == paperDecimalCount) {
            scale = 10;
        } else if (2 == paperDecimalCount) {
            scale = 100;
        } else if (3 == paperDecimalCount) {
            scale = 1;
        } else {
            LogUtil.getInstance().w("MdbProtocol", "payOutPaperMoney() m_iDecPaperMoneyCount: " + paperDecimalCount);
            return;
        }
        // payOutMoney and the flags are set before the frame goes out, so the "53" replies measure
        // against this amount.
        payOutMoney = amount;
        payOutInProgress = true;
        paperChanged = false;
        // For example, 10 at one decimal becomes 100 and is sent as bytes 0x00 0x64; intValue
        // drops finer fractions.
        sendPaperPayout(amount.multiply(new BigDecimal(String.valueOf(scale))).intValue());
    }

    /**
     * Frame 83 (0x53), length 2, 16-bit big-endian amount and checksum, the shape isPayOutFrame
     * recognises. When busy it is deferred with maxCount 210 and a 15 s window.
     */
    private void sendPaperPayout(int scaledAmount) {
        if (protocolSender == null)
            return;
        byte[] frame = new byte[5];
        frame[0] = 83;
        frame[1] = 2;
        frame[2] = (byte) (scaledAmount >> 8);
        frame[3] = (byte) (scaledAmount >> 0);
        frame[4] = computeChecksum(frame[0], frame[1], frame[2], frame[3]);
        if (protocolSender.isBusy()) {
            sendWithDelay(30, -1, 210, 15000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(30, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
            writeData(30, frame);
        }
    }

    /** 硬币出款入口 */
    public void payOutCoin(BigDecimal amount) {
        // At two decimals, amounts above 640 are refused with message 41 before the balance check.
        if (2 == coinDecimalCount && amount.compareTo(new BigDecimal(640)) > 0) {
            sendMessage(true, 41, -1, -1, String.valueOf(this.balanceCoin));
            return;
        }
        if (-1 == coinDecimalCount)
            return;
        // Refused when the coin tubes' reported total is below the amount.
        if (getCoinBalance().compareTo(amount) < 0) {
            LogUtil.getInstance().w("MdbProtocol", "payOutCoin CMD_SHORT_CHANGE_COIN m_dCoinPreStorage: " + coinPreStorage);
            sendMessage(true, 41, -1, -1, String.valueOf(this.balanceCoin));
            return;
        }
        int scale;
        if (1 == coinDecimalCount) {
            scale = 10;
        } else if (2 == coinDecimalCount) {
            scale = 100;
        } else if (3 == coinDecimalCount) {
            scale = 1;
        } else {
            LogUtil.getInstance().w("MdbProtocol", "payOutCoin() m_iDecCoinCount: " + coinDecimalCount);
            return;
        }
        payOutMoney = amount;
        payOutInProgress = true;
        coinChanged = false;
        // For example, 1.5 at two decimals becomes 150.
        sendCoinPayout(amount.multiply(new BigDecimal(String.valueOf(scale))).intValue());
    }

    /**
     * First byte 84 (0x54) and command 31; otherwise built and deferred like sendPaperPayout.
     */
    private void sendCoinPayout(int scaledAmount) {
        if (protocolSender == null)
            return;
        byte[] frame = new byte[5];
        frame[0] = 84;
        frame[1] = 2;
        frame[2] = (byte) (scaledAmount >> 8);
        frame[3] = (byte) (scaledAmount >> 0);
        frame[4] = computeChecksum(frame[0], frame[1], frame[2], frame[3]);
        if (protocolSender.isBusy()) {
            sendWithDelay(31, -1, 210, 15000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
        } else {
            currentFrame = buildFrame(31, -1, 30, 30000L, currentFrame.getValueText(), currentFrame.getTradeNo(), frame);
            writeData(31, frame);
        }
    }

    /** 重发指令 */
    public void sendReData(int cmdType, MsgToSend message) {
        // Resends a frame that has had no reply, after per-command limits; each limit that trips
        // resets its counter and drops the frame.
        if (message == null) {
            LogUtil.getInstance().w("MdbProtocol", "sendReDatasHand cmdType: " + cmdType + " m_iReSendCount: "
                    + this.reSendCount + " m_iPayOutCount: " + this.payOutCount);
            return;
        }
        byte[] data = message.getBData();
        LogUtil.getInstance().i("MdbProtocol",
                "sendReDatasHand datas: " + ByteUtils.bytesToHexString(data) + " cmdType: " + cmdType
                        + " m_iReSendCount: " + this.reSendCount + " m_iPayOutCount: " + this.payOutCount);
        // Note payout resends stop after more than 10 writes, when no payout is marked as running,
        // or once paperChanged or paperPayingOut is set.
        if (30 == cmdType) {
            LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand m_iPayOutCount: " + this.payOutCount
                    + " m_bPayOuting: " + payOutInProgress + " m_bPaperChanged: " + paperChanged);
            if (this.payOutCount > 10 || !payOutInProgress || paperChanged || paperPayingOut) {
                this.payOutCount = 0;
                return;
            }
        }
        // Coin payout resends stop on the same count, when no payout is running, or once
        // coinChanged is set.
        if (31 == cmdType) {
            LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand m_iPayOutCount: " + this.payOutCount
                    + " m_bPayOuting: " + payOutInProgress + " m_bCoinChanged: " + coinChanged);
            if (this.payOutCount > 10 || !payOutInProgress || coinChanged) {
                this.payOutCount = 0;
                return;
            }
        }
        // Card frames give up after 15 writes for the pay and stop frames and after 30 for upload
        // and ship frames.
        if (46 == cmdType && this.sendCardDataCount > 15) {
            LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand m_iSendCardDataCount: " + this.sendCardDataCount);
            this.sendCardDataCount = 0;
            return;
        }
        if (47 == cmdType && this.reSendStopPayCount > 15) {
            LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand m_iReSendStopPayCount: " + this.reSendStopPayCount);
            this.reSendStopPayCount = 0;
            return;
        }
        if (49 == cmdType && this.cardUploadCount > 30) {
            LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand m_iCardUploadCount: " + this.cardUploadCount);
            this.cardUploadCount = 0;
            return;
        }
        if (50 == cmdType && this.cardPayShipCount > 30) {
            LogUtil.getInstance().i("MdbProtocol",
                    "sendReDatasHand CMD_CARD_PAY_SHIP_SUCCESS m_iCardPayShipCount: " + this.cardPayShipCount);
            this.cardPayShipCount = 0;
            return;
        }
        if (51 == cmdType && this.cardPayShipCount > 30) {
            LogUtil.getInstance().i("MdbProtocol",
                    "sendReDatasHand CMD_CARD_PAY_SHIP_FAIL m_iCardPayShipCount: " + this.cardPayShipCount);
            this.cardPayShipCount = 0;
            return;
        }
        // Blocks the calling thread for a random 1000 to 5999 ms before resending, so whichever
        // thread calls this is held that long.
        try {
            Thread.sleep((new Random().nextInt(5000)) + 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Checked again after the sleep, because replies handled meanwhile may have set the change
        // or dispensing flags.
        if (isPayOutFrame(data)) {
            if (83 == data[0] && (paperPayingOut || paperChanged)) {
                LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand return isPayOut m_bPayOutingPaper: "
                        + paperPayingOut + " m_bPaperChanged: " + paperChanged);
                return;
            }
            if (84 == data[0] && coinChanged) {
                LogUtil.getInstance().i("MdbProtocol",
                        "sendReDatasHand return isPayOut m_bCoinChanged: " + coinChanged);
                return;
            }
        }
        // Payout bytes resent under any other command number are dropped. For 30/31 the payout is
        // marked as running again and both busy timestamps restart.
        if (isPayOutFrame(data)) {
            if (30 != cmdType && 31 != cmdType) {
                LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand isPayOut return");
                return;
            }
            payOutInProgress = true;
            busyStartTime = System.currentTimeMillis();
            busyEndTime = System.currentTimeMillis();
        }
        // A busy sender gets the frame back through message 70 with maxCount 20 and a 2 s window.
        if (protocolSender.isBusy()) {
            LogUtil.getInstance().i("MdbProtocol", "sendReDatasHand isbusy cmdType: " + cmdType);
            sendWithDelay(cmdType, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), data);
            return;
        }
        if (isPayOutFrame(data)) {
            payOutInProgress = true;
            busyStartTime = System.currentTimeMillis();
            busyEndTime = System.currentTimeMillis();
        }
        writeData(cmdType, data);
    }

    /** 重发指定命令数据，同一命令重试超过次数后放弃 */
    public void sendReDatas(int cmdType, byte[] data) {
        // Bytes that ByteUtils cannot render as hex are ignored.
        if (protocolSender == null)
            return;
        if (ByteUtils.bytesToHexString(data) == null)
            return;
        // When the command matches currentFrame, its retry count is checked and raised; above 3
        // the resend is abandoned and payOutInProgress is cleared. buildFrame on the immediate
        // path below puts the count back to 0.
        if (currentFrame.getCmdType() == cmdType) {
            LogUtil.getInstance().w("MdbProtocol",
                    "sendReDatas() cmdType: " + cmdType + " datas: " + data + " getCurrentCount: "
                            + currentFrame.getCurrentCount());
            if (currentFrame.getCurrentCount() > 3) {
                payOutInProgress = false;
                return;
            } else {
                currentFrame.setCurrentCount(currentFrame.getCurrentCount() + 1);
            }
        }
        LogUtil.getInstance().i("MdbProtocol", "sendReDatas() cmdType: " + cmdType);
        if (protocolSender.isBusy()) {
            sendWithDelay(cmdType, -1, 20, 2000L, currentFrame.getValueText(), currentFrame.getTradeNo(), data);
        } else {
            currentFrame = buildFrame(cmdType, currentFrame.getSlotNo(), 30, 30000L, currentFrame.getValueText(),
                    currentFrame.getTradeNo(), data);
            // A resent payout frame marks the payout as running again and restarts both busy
            // timers.
            if (isPayOutFrame(data)) {
                payOutInProgress = true;
                busyStartTime = System.currentTimeMillis();
                busyEndTime = System.currentTimeMillis();
            }
            writeData(cmdType, data);
        }
    }

    /** 按当前帧信息发送数据，忙时延迟重试 */
    public void sendDatasNoCheck(int cmdType, byte[] data) {
        // Sends without the payout-flag checks of sendDatas and sendReData, keeping the current
        // slot, amount text and trade number.
        SerialWriteThread sender = this.protocolSender;
        if (sender == null)
            return;
        if (sender.isBusy()) {
            sendWithDelay(cmdType, currentFrame.getSlotNo(), 20, 2000L, currentFrame.getValueText(),
                    currentFrame.getTradeNo(), data);
            return;
        }

        currentFrame = buildFrame(cmdType, currentFrame.getSlotNo(), 30, 30000L,
                currentFrame.getValueText(), currentFrame.getTradeNo(), data);
        writeData(cmdType, data);
    }

    /** 处理队列中的刷卡支付记录 */
    public void checkQueuedCardShip(int value) {
        // Keeps a message 60 loop going while ship records remain: each call schedules the next
        // round and, when the sender is idle, resends the head record.
        if (protocolSender == null)
            return;
        if (this.cardShipRecords == null || this.cardShipRecords.size() < 1)
            return;
        // The last decimal digit of value picks a delay between 600 and 1600 ms, e.g. 23 gives 900
        // ms; a digit of 6 or a negative remainder keeps 1200 ms.
        int offset = value % 10;
        long delay = 1200L;
        if (offset == 0)
            delay = 600L;
        else if (offset == 1)
            delay = 700L;
        else if (offset == 2)
            delay = 800L;
        else if (offset == 3)
            delay = 900L;
        else if (offset == 4)
            delay = 1000L;
        else if (offset == 5)
            delay = 1150L;
        else if (offset == 6) {
            // 保持默认延迟
        } else if (offset == 7)
            delay = 1280L;
        else if (offset == 8)
            delay = 1360L;
        else if (offset == 9)
            delay = 1600L;
        // Scheduled before the busy check, so the loop continues even in rounds that send nothing;
        // it ends once the list is empty at the top of a later call.
        sendMessageDelayed(false, 60, value, -1, delay, null);
        if (protocolSender.isBusy())
            return;
        // Head only: "52" replies confirm and remove records in order.
        MdbRecord record = this.cardShipRecords.get(0);
        if (record.isValid()) {
            sendCardShipSuccess(record.getType(), record.getRemark());
        } else {
            sendCardShipFail(record.getType(), record.getRemark());
        }
    }

    /**
     * A payout frame has at least 3 bytes, first byte 83 or 84 and length byte 2, as built by
     * sendPaperPayout and sendCoinPayout.
     */
    private boolean isPayOutFrame(byte[] data) {
        boolean result = false;
        if (data == null)
            return false;
        if (data.length < 3)
            return false;
        if (data[0] == 83 && data[1] == 2) {
            result = true;
        } else if (data[0] == 84 && data[1] == 2) {
            result = true;
        }
        return result;
    }

    /**
     * Drops note payout frames once dispensing has started or the note total changed, and coin
     * payout frames once the coin total changed. Otherwise the message becomes currentFrame with
     * its own retry count and is written.
     */
    private void sendDatas(MsgToSend message) {
        if (isPayOutFrame(message.getBData())) {
            if (83 == message.getBData()[0] && (paperPayingOut || this.paperChanged)) {
                LogUtil.getInstance().i("MdbProtocol", "sendDatas return isPayOut m_bPayOutingPaper: "
                        + paperPayingOut + " m_bPaperChanged: " + this.paperChanged);
                return;
            }
            if (84 == message.getBData()[0] && this.coinChanged) {
                LogUtil.getInstance().i("MdbProtocol", "sendDatas return isPayOut m_bCoinChanged: "
                        + this.coinChanged);
                return;
            }
        }
        this.currentFrame = message;
        writeData(message.getCmdType(), message.getBData());
    }

    /**
     * Tube-report coin total, not the change-mode pre-storage.
     */
    private BigDecimal getCoinBalance() {
        return this.balanceCoin;
    }

    /**
     * Tube-report note total, not the change-mode pre-storage.
     */
    private BigDecimal getPaperBalance() {
        return this.balancePaper;
    }

    /**
     * 按面额数组将需找零金额分配到对应管中（从最大面额开始）
     */
    private int[] splitChange(int targetAmount, int[] denominations, int[] counts) {
        // Greedy split from the last index to the first, each tube giving as many pieces as fit
        // without going over its count. Denominations 10, 50, 100 with counts 5, 2, 1 and target
        // 260 give 1 × 100, 2 × 50 and 5 × 10, leaving 10 unpaid; callers find the gap by summing
        // again. A zero denomination throws ArithmeticException.
        int[] result = new int[denominations.length];
        int remaining = targetAmount;
        for (int index = denominations.length - 1; index >= 0; index--) {
            int pieces = (remaining / denominations[index]) > counts[index] ? counts[index]
                    : remaining / denominations[index];
            remaining -= denominations[index] * pieces;
            result[index] = pieces;
        }
        return result;
    }

    /**
     * True only when the greedy split of the note tubes pays the amount exactly, compared in
     * device units (amount times 10, 100 or 1); with no tubes reported it is false.
     */
    private boolean hasPaperChange(BigDecimal targetAmount) {
        int scale;
        int[] distribution;
        BigDecimal total;
        if (paperTubes.size() < 1) {
            return false;
        }
        if (1 == paperDecimalCount) {
            scale = 10;
        } else if (2 == paperDecimalCount) {
            scale = 100;
        } else {
            scale = 1;
        }

        int count = paperTubes.size();
        int[] denominations = new int[count];
        int[] counts = new int[count];
        for (int i = 0; i < count; i++) {
            IntPair pair = paperTubes.get(i);
            denominations[i] = pair.getFirst();
            counts[i] = pair.getSecond();
        }
        distribution = splitChange(targetAmount.multiply(new BigDecimal(scale)).intValue(), denominations, counts);
        total = new BigDecimal("0");

        for (int j = 0; j < distribution.length; j++) {
            if (distribution[j] > 0) {
                BigDecimal deno = new BigDecimal(String.valueOf(denominations[j]));
                BigDecimal piece = new BigDecimal(distribution[j]);
                total = total.add(deno.multiply(piece));
            }

            LogUtil.getInstance().i("MdbProtocol", "isHasPaperMoney 需要面额为" + denominations[j] + "的纸币"
                    + distribution[j] + "张 totalMoney: " + total + " has count: " + counts[j]);
        }
        // compareTo ignores scale, so a total of 150 matches a scaled target of 150.0.
        return total.compareTo(targetAmount.multiply(new BigDecimal(scale))) == 0;
    }

    /**
     * Only paperChangeType 2 builds a per-bill queue; other types return before the clear, leaving
     * the queue as it was.
     */
    private void buildPaperChangeList(BigDecimal changAmount) {
        if (this.paperChangeType != 2)
            return;
        paperChangeQueue.clear();
        if (paperTubes.size() < 1) {
            return;
        }
        int scale;
        int[] distribution;
        BigDecimal total;
        if (1 == this.paperDecimalCount) {
            scale = 10;
        } else if (2 == this.paperDecimalCount) {
            scale = 100;
        } else {
            scale = 1;
        }
        int count = paperTubes.size();
        int[] denominations = new int[count];
        int[] counts = new int[count];
        for (int i = 0; i < count; i++) {
            IntPair pair = paperTubes.get(i);
            denominations[i] = pair.getFirst();
            counts[i] = pair.getSecond();
        }
        distribution = splitChange(changAmount.multiply(new BigDecimal(scale)).intValue(), denominations, counts);
        total = new BigDecimal("0");

        for (int j = 0; j < distribution.length; j++) {
            if (distribution[j] > 0) {
                total = total.add(new BigDecimal(String.valueOf(denominations[j]))
                        .multiply(new BigDecimal(String.valueOf(distribution[j]))));

                // One entry per piece, lower indexes first, so a split of 0, 2, 1 over 10, 50, 100
                // queues 50, 50, 100. Entries are the denominations as stored in paperTubes, and
                // payOutCash passes the head to payOutPaper as an amount.
                for (int k = 0; k < distribution[j]; k++) {
                    paperChangeQueue.add(Integer.valueOf(denominations[j]));
                }

                LogUtil.getInstance().i("MdbProtocol", "setPaperChangeListData 需要面额为" + denominations[j] + "的纸币"
                        + distribution[j] + "张 totalMoney: " + total + " has count: " + counts[j]
                        + " changMoney: " + changAmount);
            }
        }

        Iterator<Integer> it2 = this.paperChangeQueue.iterator();
        while (it2.hasNext()) {
            Integer num = it2.next();
            LogUtil.getInstance().i("MdbProtocol", "getPaperMoneyPayout data" + num);
        }
    }

    /**
     * Returns {payable from the note tubes, remainder}, both in money. With scale 10, asking 26 of
     * tubes 10×5, 50×2, 100×1 splits 260 into 250 payable, so the result is {25, 1}. With no tubes
     * both parts are 0.
     */
    private BigDecimal[] getPaperPayoutSplit(BigDecimal amount) {
        int scale;
        int[] distribution;
        BigDecimal[] ayyPaperMoneyPayout = { new BigDecimal(String.valueOf(0)), new BigDecimal(String.valueOf(0)) };
        if (paperTubes.size() < 1)
            return ayyPaperMoneyPayout;
        if (1 == paperDecimalCount) {
            scale = 10;
        } else if (2 == paperDecimalCount) {
            scale = 100;
        } else {
            scale = 1;
        }
        int count = paperTubes.size();
        int[] denominations = new int[count];
        int[] counts = new int[count];
        for (int i = 0; i < count; i++) {
            IntPair pair = paperTubes.get(i);
            denominations[i] = pair.getFirst();
            counts[i] = pair.getSecond();
        }
        BigDecimal scaledTarget = amount.multiply(new BigDecimal(scale));
        distribution = splitChange(scaledTarget.intValue(), denominations, counts);
        BigDecimal total = new BigDecimal("0");

        for (int j = 0; j < distribution.length; j++) {
            if (distribution[j] > 0) {
                total = total.add(new BigDecimal(String.valueOf(denominations[j]))
                        .multiply(new BigDecimal(String.valueOf(distribution[j]))));
            }

            LogUtil.getInstance().i("MdbProtocol", "getPaperMoneyPayout 需要面额为" + denominations[j] + "的纸币"
                    + distribution[j] + "张 totalMoney: " + total + " has count: " + counts[j]);
        }

        // Dividing by 1, 10 or 100 always terminates, so the exact BigDecimal division does not
        // throw.
        ayyPaperMoneyPayout[0] = total.divide(new BigDecimal(scale));
        ayyPaperMoneyPayout[1] = scaledTarget.subtract(total).divide(new BigDecimal(scale));
        LogUtil.getInstance().i("MdbProtocol",
                "getPaperMoneyPayout ayyPaperMoneyPayout[0]: " + ayyPaperMoneyPayout[0]
                        + " ayyPaperMoneyPayout[1]: " + ayyPaperMoneyPayout[1]);
        return ayyPaperMoneyPayout;
    }

    /**
     * Coin version of hasPaperChange: exact greedy payment in coin device units, false with no
     * tubes.
     */
    private boolean hasCoinChange(BigDecimal amount) {
        int scale;
        int[] distribution;
        BigDecimal total;
        if (coinTubes.size() < 1) {
            return false;
        }
        if (1 == coinDecimalCount) {
            scale = 10;
        } else if (2 == coinDecimalCount) {
            scale = 100;
        } else {
            scale = 1;
        }

        int count = coinTubes.size();
        int[] denominations = new int[count];
        int[] counts = new int[count];
        for (int i = 0; i < count; i++) {
            IntPair pair = coinTubes.get(i);
            denominations[i] = pair.getFirst();
            counts[i] = pair.getSecond();
        }
        distribution = splitChange(amount.multiply(new BigDecimal(scale)).intValue(), denominations, counts);
        total = new BigDecimal("0");

        for (int j = 0; j < distribution.length; j++) {
            if (distribution[j] > 0) {
                BigDecimal deno = new BigDecimal(String.valueOf(denominations[j]));
                BigDecimal piece = new BigDecimal(distribution[j]);
                total = total.add(deno.multiply(piece));
            }

            LogUtil.getInstance().i("MdbProtocol", "isHasCoinMoney 需要面额为" + denominations[j] + "的硬币"
                    + distribution[j] + "枚 totalMoney: " + total + " has count: " + counts[j]);
        }
        return total.compareTo(amount.multiply(new BigDecimal(scale))) == 0;
    }

    /**
     * Coin version of getPaperPayoutSplit, returning {payable from coins, remainder} in money.
     */
    private BigDecimal[] getCoinPayoutSplit(BigDecimal amount) {
        int scale;
        int[] distribution;
        BigDecimal[] ayyPaperMoneyPayout = { new BigDecimal(String.valueOf(0)), new BigDecimal(String.valueOf(0)) };
        if (coinTubes.size() < 1)
            return ayyPaperMoneyPayout;
        if (1 == coinDecimalCount) {
            scale = 10;
        } else if (2 == coinDecimalCount) {
            scale = 100;
        } else {
            scale = 1;
        }
        int count = coinTubes.size();
        int[] denominations = new int[count];
        int[] counts = new int[count];
        for (int i = 0; i < count; i++) {
            IntPair pair = coinTubes.get(i);
            denominations[i] = pair.getFirst();
            counts[i] = pair.getSecond();
        }
        BigDecimal scaledTarget = amount.multiply(new BigDecimal(scale));
        distribution = splitChange(scaledTarget.intValue(), denominations, counts);
        BigDecimal total = new BigDecimal("0");

        for (int j = 0; j < distribution.length; j++) {
            if (distribution[j] > 0) {
                total = total.add(new BigDecimal(String.valueOf(denominations[j]))
                        .multiply(new BigDecimal(String.valueOf(distribution[j]))));
            }

            LogUtil.getInstance().i("MdbProtocol", "getCoinMoneyPayout 需要面额为" + denominations[j] + "的硬币"
                    + distribution[j] + "枚 totalMoney: " + total + " has count: " + counts[j]);
        }

        ayyPaperMoneyPayout[0] = total.divide(new BigDecimal(scale));
        ayyPaperMoneyPayout[1] = scaledTarget.subtract(total).divide(new BigDecimal(scale));
        LogUtil.getInstance().i("MdbProtocol",
                "getCoinMoneyPayout ayyPaperMoneyPayout[0]: " + ayyPaperMoneyPayout[0]
                        + " ayyPaperMoneyPayout[1]: " + ayyPaperMoneyPayout[1]);
        return ayyPaperMoneyPayout;
    }

    /**
     * 出款主逻辑：根据找零类型与最近的投币方式，在纸币与硬币之间分配出款金额。
     */
    public void payOutCash(BigDecimal payOutAmount) {
        // Requests of zero or less are ignored.
        LogUtil.getInstance().d("MdbProtocol", "payOutCash() money: " + payOutAmount);
        if (payOutAmount.compareTo(BigDecimal.ZERO) <= 0)
            return;

        // A payout may start only after a reply has been parsed since the last start and at least
        // 2 s after busyStartTime. Otherwise this reports message 42 (balance too small), 57
        // (payout marked running) or 56.
        if (isPayOutTimedOut()) {
            if (this.payBalance.compareTo(payOutAmount) < 0) {
                sendMessage(true, 42, -1, -1, String.valueOf(this.payBalance));
            } else if (payOutInProgress) {
                sendMessage(true, 57, -1, -1, null);
            } else {
                sendMessage(true, 56, -1, -1, null);
            }
            return;
        }
        if (payOutInProgress) {
            LogUtil.getInstance().d("MdbProtocol",
                    "payOutCash() m_bPayOuting: " + payOutInProgress + " money: " + payOutAmount);
            return;
        }
        // A note dispense between its start and end replies blocks with message 61.
        if (paperPayingOut) {
            sendMessage(true, 61, -1, -1, null);
            return;
        }
        if (Math.abs(System.currentTimeMillis() - lastReceiveTime) > 20000L) {
            LogUtil.getInstance().d("MdbProtocol", "payOutCash() m_lastTime: " + lastReceiveTime);
        }
        LogUtil.getInstance().d("MdbProtocol",
                "payOutCash() money: " + payOutAmount + " m_iPayMedthod: " + this.payMethod + " m_dBalancePaper: "
                        + this.balancePaper + " m_dBalanceCoin: " + this.balanceCoin + " m_dPayBalance: "
                        + this.payBalance + " m_dCoinPreStorage: " + this.coinPreStorage + " m_dPaperPreStorage: "
                        + this.paperPreStorage);
        if (payOutAmount.compareTo(BigDecimal.ZERO) <= 0)
            return;
        // An amount above the credited balance is refused with message 42 and the balance.
        if (this.payBalance.compareTo(payOutAmount) < 0) {
            sendMessage(true, 42, -1, -1, String.valueOf(this.payBalance));
            return;
        }
        boolean canPayOut;
        // Note change types 1 and 2 may pay out without an exact coin split; any other type needs
        // the coin tubes to cover the whole amount exactly.
        if (this.paperChangeType >= 1 && this.paperChangeType < 3) {
            canPayOut = true;
        } else if (hasCoinChange(payOutAmount)) {
            canPayOut = true;
        } else {
            canPayOut = false;
        }
        if (canPayOut) {
            // The outstanding payout counter and both busy timers restart; commandPending false
            // makes the next payOutCash wait for a reply.
            this.payOutCount = 0;
            BigDecimal fOutCoinMoney = getCoinBalance();
            BigDecimal fOutPaperMoney = getPaperBalance();
            LogUtil.getInstance().d("MdbProtocol",
                    "payOutCash() fOutCoinMoney: " + fOutCoinMoney + " fOutPaperMoney: " + fOutPaperMoney
                            + " m_iDecCoinCount: " + this.coinDecimalCount + " m_iDecPaperMoneyCount: "
                            + this.paperDecimalCount);
            this.busyStartTime = System.currentTimeMillis();
            this.busyEndTime = System.currentTimeMillis();
            this.commandPending = false;
            // Without note change the whole amount goes to payOutCoin, given the exact coin split.
            if (this.paperChangeType < 1) {
                if (hasCoinChange(payOutAmount)) {
                    payOutCoin(payOutAmount);
                    return;
                }
                LogUtil.getInstance().d("MdbProtocol", "payOutCash PAY_MEDTHOD_COIN else");
                sendMessage(true, 41, -1, -1, String.valueOf(this.balanceCoin));
                return;
            }
            // Any earlier plan is cleared before a new one is chosen.
            this.remainCoinPayout = null;
            this.payOutMode = -1;
            // payMethod 0 (last credit a "4B") tries notes first, splitting the amount over the
            // note tubes into a note part and a remainder.
            if (this.payMethod == 0) {
                BigDecimal[] ayyPaperMoneyPayout = getPaperPayoutSplit(payOutAmount);
                LogUtil.getInstance().d("MdbProtocol",
                        "payOutCash PAY_MEDTHOD_PAPER PaperMoneyPayout[0]: " + ayyPaperMoneyPayout[0]
                                + " PaperMoneyPayout[1]: " + ayyPaperMoneyPayout[1]);
                // Both parts are non-zero. The order tried is: notes plus a coin remainder when
                // coins cover it exactly (mode 2), else notes for the remainder and coins for the
                // note part, else coins for everything, else message 40.
                if (ayyPaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0
                        && ayyPaperMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                    // For example, 15 splitting into 10 from notes and 5 left: if coins pay 5
                    // exactly, remainCoinPayout becomes "5" and the first queued bill (or the
                    // whole 10 without a queue) goes out; the "53" end reply then pays the next
                    // bill or the 5 in coins.
                    if (hasCoinChange(ayyPaperMoneyPayout[1])) {
                        this.payOutMode = 2;
                        this.remainCoinPayout = ayyPaperMoneyPayout[1].toString();
                        buildPaperChangeList(ayyPaperMoneyPayout[0]);
                        if (this.paperChangeQueue.size() > 0) {
                            BigDecimal firstPayoutPaperMoney = new BigDecimal(String.valueOf(this.paperChangeQueue.get(0)));
                            LogUtil.getInstance().d("MdbProtocol",
                                    "payOutCash 1 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                            payOutPaper(firstPayoutPaperMoney);
                            return;
                        }
                        payOutPaper(ayyPaperMoneyPayout[0]);
                        return;
                    } else if (hasPaperChange(ayyPaperMoneyPayout[1]) && hasCoinChange(ayyPaperMoneyPayout[0])) {
                        // Swapped assignment: notes pay the remainder part and coins keep the note
                        // part for after the note queue.
                        this.payOutMode = 2;
                        this.remainCoinPayout = ayyPaperMoneyPayout[0].toString();
                        buildPaperChangeList(ayyPaperMoneyPayout[1]);
                        if (this.paperChangeQueue.size() > 0) {
                            BigDecimal firstPayoutPaperMoney2 = new BigDecimal(String.valueOf(this.paperChangeQueue.get(0)));
                            LogUtil.getInstance().d("MdbProtocol",
                                    "payOutCash 2 firstPayoutPaperMoney: " + firstPayoutPaperMoney2);
                            payOutPaper(firstPayoutPaperMoney2);
                            return;
                        }
                        payOutPaper(ayyPaperMoneyPayout[1]);
                        return;
                    } else if (hasCoinChange(payOutAmount)) {
                        // Neither combination works but coins cover the whole amount, so coins
                        // alone are used.
                        this.payOutMode = 1;
                        payOutCoin(payOutAmount);
                        return;
                    } else {
                        LogUtil.getInstance().d("MdbProtocol", "payOutCash 4 CMD_SHORT_CHANGE_PAPER");
                        sendMessage(true, 40, -1, -1, String.valueOf(this.balancePaper));
                        return;
                    }
                } else if (ayyPaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {
                    // Notes cover everything: mode 0, with the first queued bill or the whole
                    // amount.
                    this.payOutMode = 0;
                    buildPaperChangeList(ayyPaperMoneyPayout[0]);
                    if (this.paperChangeQueue.size() > 0) {
                        BigDecimal firstPayoutPaperMoney3 = new BigDecimal(String.valueOf(this.paperChangeQueue.get(0)));
                        LogUtil.getInstance().d("MdbProtocol", "payOutCash firstPayoutPaperMoney: " + firstPayoutPaperMoney3);
                        payOutPaper(firstPayoutPaperMoney3);
                        return;
                    }
                    payOutPaper(ayyPaperMoneyPayout[0]);
                    return;
                } else if (ayyPaperMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                    // Notes pay nothing but a remainder exists: all coins if coins could pay that
                    // remainder, else message 40.
                    if (hasCoinChange(ayyPaperMoneyPayout[1])) {
                        this.payOutMode = 1;
                        payOutCoin(payOutAmount);
                        return;
                    } else {
                        LogUtil.getInstance().d("MdbProtocol", "payOutCash 5 CMD_SHORT_CHANGE_PAPER");
                        sendMessage(true, 40, -1, -1, String.valueOf(this.balancePaper));
                        return;
                    }
                } else {
                    // Both parts zero (no note tubes, or an amount that scales to 0): fall back to
                    // the coin split and pay only its coin-payable part.
                    BigDecimal[] ayyPaperMoneyPayout2 = getCoinPayoutSplit(payOutAmount);
                    LogUtil.getInstance().d("MdbProtocol",
                            "payOutCash 6 CMD_SHORT_CHANGE_PAPER else CoinMoneyPayout[0]: " + ayyPaperMoneyPayout2[0]
                                    + " CoinMoneyPayout[1]: " + ayyPaperMoneyPayout2[1]);
                    if (ayyPaperMoneyPayout2[0].compareTo(BigDecimal.ZERO) > 0) {
                        this.payOutMode = 1;
                        payOutCoin(ayyPaperMoneyPayout2[0]);
                        return;
                    } else {
                        LogUtil.getInstance().i("MdbProtocol", "payOutCash 6 CMD_SHORT_CHANGE_PAPER else");
                        sendMessage(true, 40, -1, -1, String.valueOf(this.balancePaper));
                        return;
                    }
                }
            } else if (1 == this.payMethod) {
                // payMethod 1 mirrors the branch above with coins first. In mode 2 the note part
                // goes out first and the coin part is kept in remainCoinPayout.
                BigDecimal[] ayyPaperMoneyPayout3 = getCoinPayoutSplit(payOutAmount);
                LogUtil.getInstance().d("MdbProtocol",
                        "payOutCash PAY_MEDTHOD_COIN CoinMoneyPayout[0]: " + ayyPaperMoneyPayout3[0]
                                + " CoinMoneyPayout[1]: " + ayyPaperMoneyPayout3[1]);
                if (ayyPaperMoneyPayout3[0].compareTo(BigDecimal.ZERO) > 0
                        && ayyPaperMoneyPayout3[1].compareTo(BigDecimal.ZERO) > 0) {
                    // Notes cover the part coins cannot, so the coin part waits in
                    // remainCoinPayout.
                    if (hasPaperChange(ayyPaperMoneyPayout3[1])) {
                        this.payOutMode = 2;
                        this.remainCoinPayout = ayyPaperMoneyPayout3[0].toString();
                        buildPaperChangeList(ayyPaperMoneyPayout3[1]);
                        if (this.paperChangeQueue.size() > 0) {
                            BigDecimal firstPayoutPaperMoney4 = new BigDecimal(String.valueOf(this.paperChangeQueue.get(0)));
                            LogUtil.getInstance().d("MdbProtocol",
                                    "payOutCash 3 firstPayoutPaperMoney: " + firstPayoutPaperMoney4);
                            payOutPaper(firstPayoutPaperMoney4);
                            return;
                        }
                        payOutPaper(ayyPaperMoneyPayout3[1]);
                        return;
                    } else if (hasCoinChange(ayyPaperMoneyPayout3[1]) && hasPaperChange(ayyPaperMoneyPayout3[0])) {
                        // Swapped assignment: coins take the remainder and notes pay the coin
                        // part.
                        this.payOutMode = 2;
                        this.remainCoinPayout = ayyPaperMoneyPayout3[1].toString();
                        buildPaperChangeList(ayyPaperMoneyPayout3[0]);
                        if (this.paperChangeQueue.size() > 0) {
                            BigDecimal firstPayoutPaperMoney5 = new BigDecimal(String.valueOf(this.paperChangeQueue.get(0)));
                            LogUtil.getInstance().d("MdbProtocol",
                                    "payOutCash 4 firstPayoutPaperMoney: " + firstPayoutPaperMoney5);
                            payOutPaper(firstPayoutPaperMoney5);
                            return;
                        }
                        payOutPaper(ayyPaperMoneyPayout3[0]);
                        return;
                    } else if (hasPaperChange(payOutAmount)) {
                        // Neither combination works: notes for everything when the note tubes
                        // cover it, else message 41.
                        this.payOutMode = 0;
                        payOutPaper(payOutAmount);
                        return;
                    } else {
                        LogUtil.getInstance().d("MdbProtocol", "payOutCash 8 CMD_SHORT_CHANGE_COIN");
                        sendMessage(true, 41, -1, -1, String.valueOf(this.balanceCoin));
                        return;
                    }
                } else if (ayyPaperMoneyPayout3[0].compareTo(BigDecimal.ZERO) > 0) {
                    // Coins cover everything: mode 1.
                    this.payOutMode = 1;
                    payOutCoin(ayyPaperMoneyPayout3[0]);
                    return;
                } else if (ayyPaperMoneyPayout3[1].compareTo(BigDecimal.ZERO) > 0) {
                    // Coins pay nothing but notes can pay the remainder exactly: mode 0 with the
                    // note queue.
                    if (hasPaperChange(ayyPaperMoneyPayout3[1])) {
                        this.payOutMode = 0;
                        buildPaperChangeList(ayyPaperMoneyPayout3[1]);
                        if (this.paperChangeQueue.size() > 0) {
                            BigDecimal firstPayoutPaperMoney6 = new BigDecimal(String.valueOf(this.paperChangeQueue.get(0)));
                            LogUtil.getInstance().d("MdbProtocol",
                                    "payOutCash 5 firstPayoutPaperMoney: " + firstPayoutPaperMoney6);
                            payOutPaper(firstPayoutPaperMoney6);
                            return;
                        }
                        payOutPaper(ayyPaperMoneyPayout3[1]);
                        return;
                    }
                    LogUtil.getInstance().d("MdbProtocol", "payOutCash 9 CMD_SHORT_CHANGE_COIN");
                    sendMessage(true, 41, -1, -1, String.valueOf(this.balanceCoin));
                    return;
                } else {
                    // Coin split pays nothing: notes for whatever the note tubes can pay, else
                    // message 41.
                    BigDecimal[] ayyPaperMoneyPayout4 = getPaperPayoutSplit(payOutAmount);
                    LogUtil.getInstance().d("MdbProtocol",
                            "payOutCash 10 CMD_SHORT_CHANGE_COIN else PaperMoneyPayout[0]: " + ayyPaperMoneyPayout4[0]
                                    + " PaperMoneyPayout[1]: " + ayyPaperMoneyPayout4[1]);
                    if (ayyPaperMoneyPayout4[0].compareTo(BigDecimal.ZERO) > 0) {
                        this.payOutMode = 0;
                        buildPaperChangeList(ayyPaperMoneyPayout4[0]);
                        if (this.paperChangeQueue.size() > 0) {
                            BigDecimal firstPayoutPaperMoney7 = new BigDecimal(String.valueOf(this.paperChangeQueue.get(0)));
                            LogUtil.getInstance().d("MdbProtocol",
                                    "payOutCash 11 firstPayoutPaperMoney: " + firstPayoutPaperMoney7);
                            payOutPaper(firstPayoutPaperMoney7);
                            return;
                        }
                        payOutPaper(ayyPaperMoneyPayout4[0]);
                        return;
                    } else {
                        sendMessage(true, 41, -1, -1, String.valueOf(this.balanceCoin));
                        LogUtil.getInstance().d("MdbProtocol", "payOutCash 12 CMD_SHORT_CHANGE_COIN else");
                        return;
                    }
                }
            } else {
                // No credit method recorded (payMethod -1 or any other value): the whole amount
                // goes to payOutPaper, which checks the note total itself.
                LogUtil.getInstance().d("MdbProtocol",
                        "payOutCash else m_iPayMedthod: " + this.payMethod + " money: " + payOutAmount);
                payOutPaper(payOutAmount);
                return;
            }
        } else {
            LogUtil.getInstance().d("MdbProtocol",
                    "payOutCash isHasCoinMoneyPreAndSubMoney false money: " + payOutAmount);
            sendMessage(true, 42, -1, -1, String.valueOf(this.payBalance));
        }
    }

    /** 将当前全部余额出款 */
    public void requestCashStatus() {
        // Pays out the whole credited balance; payOutCash returns at once when that balance is
        // zero.
        payOutCash(payBalance);
    }

    /**
     * 校验协议首字节是否属于已知状态码列表。
     */
    private boolean isKnownStatusCode(String hexStatus) {
        // Accepts text whose first two characters are an upper-case first byte from 0x41 to 0x5A,
        // except 0x51 and 0x58. Lower-case letters never match, and protocolAnalyse skips anything
        // else two characters at a time.
        return hexStatus != null && hexStatus.length() >= 2 && (hexStatus.startsWith("41")
                || hexStatus.startsWith("42") || hexStatus.startsWith("43") || hexStatus.startsWith("44")
                || hexStatus.startsWith("45") || hexStatus.startsWith("46") || hexStatus.startsWith("47")
                || hexStatus.startsWith("48") || hexStatus.startsWith("49") || hexStatus.startsWith("4A")
                || hexStatus.startsWith("4B") || hexStatus.startsWith("4C") || hexStatus.startsWith("4D")
                || hexStatus.startsWith("4E") || hexStatus.startsWith("4F") || hexStatus.startsWith("50")
                || hexStatus.startsWith("52") || hexStatus.startsWith("53") || hexStatus.startsWith("54")
                || hexStatus.startsWith("55") || hexStatus.startsWith("56") || hexStatus.startsWith("57")
                || hexStatus.startsWith("59") || hexStatus.startsWith("5A"));
    }

    /** 计算报文（不含末尾校验字节）的校验值 */
    private String decodeResponse(String message) {
        // Splits a frame into first byte, length byte and the payload without its last byte, and
        // sums them; a frame "4603000001" followed by its checksum sums to "4A".
        if (message == null || message.length() < 8)
            return "";
        return computeChecksumText(message.substring(0, 2), message.substring(2, 4),
                message.substring(4, message.length() - 2));
    }

    /** 验证响应报文的校验字节是否正确 */
    private boolean isValidChecksum(String message) {
        // Compares the last two hex characters with the recomputed sum, ignoring case; frames
        // under 8 characters fail.
        if (message == null || message.length() < 8)
            return false;
        int len = message.length();
        String checksum = message.substring(len - 2, len);
        String excepted = decodeResponse(message);
        return checksum.equalsIgnoreCase(excepted);
    }

    private int parseStatusCode(String statusHex) {
        // Maps status "00", "10", "11", "12", "20" and "21" to 0, 10, 11, 12, 20 and 21, and
        // anything else to -1, for arg1 of report messages. As a side effect 10, 11 and 12 mark
        // the coin, paper or card device absent, whichever reply branch calls it.
        int value = 0;
        if (!"00".equals(statusHex)) {
            if ("10".equals(statusHex)) {
                value = 10;
                this.coinDeviceReady = false;
                this.coinDeviceExist = false;
            } else if ("11".equals(statusHex)) {
                this.paperDeviceReady = false;
                value = 11;
                this.paperDeviceExist = false;
            } else if ("12".equals(statusHex)) {
                value = 12;
                this.cardDeviceExist = false;
            } else if ("20".equals(statusHex)) {
                value = 20;
            } else if ("21".equals(statusHex)) {
                value = 21;
            } else {
                value = -1;
            }
        }
        return value;
    }

    /** 移除已确认的刷卡金额记录 */
    private void removeCashRecord(int slotNo, String amount) {
        // Matches on slot and on amount times 100 truncated to int, so "1.5" and "1.50" both give
        // 150. Only the first match is removed, so one confirmation clears one of several equal
        // records.
        if (this.cashRecords == null || this.cashRecords.size() < 1 || !isHexCommand(amount)) {
            return;
        }
        LogUtil.getInstance().i("MdbProtocol", "removeCashInfo slotNo: " + slotNo + " amount: " + amount);
        int scaledValue = new BigDecimal(amount)
                .multiply(new BigDecimal(String.valueOf(100))).intValue();
        MdbRecord pending = null;
        for (MdbRecord record : this.cashRecords) {
            int recordValue = new BigDecimal(record.getNumber())
                    .multiply(new BigDecimal(String.valueOf(100))).intValue();
            if (recordValue == scaledValue && record.getType() == slotNo) {
                pending = record;
                break;
            }
        }
        if (pending != null) {
            this.cashRecords.remove(pending);
        }
    }

    /** 移除刷卡出货记录 */
    private void removeCardShipRecord(int type, String token) {
        // Matches on the remark (trade number) only; the slot argument is used for logging.
        if (this.cardShipRecords == null || this.cardShipRecords.size() < 1 || TextUtils.isEmpty(token))
            return;

        LogUtil.getInstance().i("MdbProtocol", "removeCardShipInfo slotNo: " + type + " tradeNo: " + token);
        MdbRecord target = null;
        for (MdbRecord record : cardShipRecords) {
            if (token.equals(record.getRemark())) {
                target = record;
                break;
            }
        }
        if (target != null) {
            cardShipRecords.remove(target);
        }
    }

    /**
     * 解析协议命令并分发给各个设备处理逻辑。
     */
    private void analyseCommand(String message) {
        // Receives one checksummed frame from protocolAnalyse and branches on its first byte; most
        // branches end by clearing the sender's busy flag so the next deferred frame can go out.
        LogUtil.getInstance().i("MdbProtocol",
                "commondAnalyse() cmdData: " + message + " getCmdType: " + currentFrame.getCmdType());
        // Any reply cancels a pending message 39.
        removeMessages(39);

        // Every parsed frame sets commandPending, which lets payOutCash start the next payout.
        this.lastReceiveTime = System.currentTimeMillis();
        this.dataReceived = true;
        this.commandPending = true;

        // Status is the first payload byte, at characters 4 and 5.
        String status = message.substring(4, 6);
        int iTemp;
        BigDecimal nCurTotalMoney;

        // This fixed frame makes the current frame go out again, at most 6 times in a row as
        // counted by its retry count. Every other frame resets that count and reSendCount below.
        if ("55012177".equals(message)) {
            if (this.reSendCount < 3) {
                this.reSendCount++;
            } else {
                this.reSendCount = 0;
            }
            this.protocolSender.setBusy(false);
            LogUtil.getInstance().i("MdbProtocol",
                    "commondAnalyse() getCurrentCount: " + currentFrame.getCurrentCount());
            if (currentFrame.getCurrentCount() < 6) {
                currentFrame.setCurrentCount(currentFrame.getCurrentCount() + 1);
                sendDatas(currentFrame);
            }
            return;
        }

        currentFrame.setCurrentCount(0);
        this.reSendCount = 0;

        // "46" answers coin setup: readiness depends on whether setup was sent, presence on status
        // "00" or "10".
        if (message.startsWith("46")) {
            if (1 == this.initCoinSent) {
                this.coinDeviceReady = true;
            } else {
                this.coinDeviceReady = false;
            }
            if ("00".equals(status)) {
                this.coinDeviceExist = true;
                this.coinNotExistCount = 0;
            } else if ("10".equals(status)) {
                this.coinDeviceExist = false;
                this.coinNotExistCount++;
                if (this.coinNotExistCount > 100) {
                    this.coinNotExistCount = 100;
                }
            }
            // Message 6 carries the status code, initCoinSent and the raw frame.
            sendMessage(false, 6, parseStatusCode(status), this.initCoinSent, message);
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("47")) {
            // "47" answers paper setup with the same handling, status "11" meaning absent,
            // reported as message 15.
            if (1 == this.initPaperSent) {
                this.paperDeviceReady = true;
            } else {
                this.paperDeviceReady = false;
            }
            if ("00".equals(status)) {
                this.paperDeviceExist = true;
                this.paperNotExistCount = 0;
            } else if ("11".equals(status)) {
                this.paperDeviceExist = false;
                this.paperNotExistCount++;
                if (this.paperNotExistCount > 100) {
                    this.paperNotExistCount = 100;
                }
            }
            sendMessage(false, 15, parseStatusCode(status), this.initPaperSent, message);
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("48")) {
            // A "48" reply to a card reset (currentFrame command 24). Frames under 10 characters
            // only update card presence and release the sender.
            if (currentFrame.getCmdType() == 24) {
                if (message.length() < 10) {
                    if ("12".equals(status)) {
                        this.cardNotExistCount++;
                        if (this.cardNotExistCount > 100) {
                            this.cardNotExistCount = 100;
                        }
                        this.cardDeviceExist = false;
                    } else {
                        this.cardDeviceExist = true;
                        this.cardNotExistCount = 0;
                    }
                    this.protocolSender.setBusy(false);
                    return;
                }
                ByteUtils.hexToLong(message.substring(8, 12));

                // Longer frames also carry the card amount decimal count at characters 12 and 13.
                String changeDecHex = message.substring(12, 14);
                message.substring(14, 16);
                if (changeDecHex.equals("01")) {
                    this.changeDecimalCount = 1;
                } else if (changeDecHex.equals("02")) {
                    this.changeDecimalCount = 2;
                } else if (changeDecHex.equals("00")) {
                    this.changeDecimalCount = 3;
                }

                if ("12".equals(status)) {
                    this.cardNotExistCount++;
                    if (this.cardNotExistCount > 100) {
                        this.cardNotExistCount = 100;
                    }
                    this.cardDeviceExist = false;
                } else {
                    this.cardDeviceExist = true;
                    this.cardNotExistCount = 0;
                }
                // Message 24 carries the status, changeDecimalCount and the frame.
                sendMessage(false, 24, parseStatusCode(status), this.changeDecimalCount, message);
            } else if (this.coinDeviceExist) {
                // Otherwise "48" is a note tube report, parsed only while the coin device is known
                // present. It has a 16-bit divisor at 8 to 11, the decimal byte at 12 to 13 and
                // the channel count at 14 to 15.
                if (message.length() < 12) {
                    this.protocolSender.setBusy(false);
                    return;
                }
                int iDivisor = (int) ByteUtils.hexToLong(message.substring(8, 12));
                String sDecimal = message.substring(12, 14);
                String sType = message.substring(14, 16);
                // iDecimal turns the total into money: "01" gives 10, "02" gives 100, anything
                // else 1; paperDecimalCount changes only for 01, 02 and 00.
                int iDecimal = 100;
                if (sDecimal.equals("01")) {
                    this.paperDecimalCount = 1;
                    iDecimal = 10;
                } else if (sDecimal.equals("02")) {
                    this.paperDecimalCount = 2;
                } else {
                    if (sDecimal.equals("00")) {
                        this.paperDecimalCount = 3;
                    }
                    iDecimal = 1;
                }

                // 每个纸币通道占 6 个十六进制字符：1 字节面额 + 2 字节张数
                iTemp = -1;
                // Each channel takes 6 characters from position 16: a denomination byte times the
                // divisor, then a 16-bit count. With divisor 100, "05" "0003" gives denomination
                // 500 and count 3, a total of 1500, which at decimal "02" is 15.
                if (sType.equals("01")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    iTemp = iIndex1 * nCount1;
                    updatePaperTube(false, iIndex1, nCount1);
                } else if (sType.equals("02")) {
                    // From the second channel on, a denomination already written in this report is
                    // added to (when its count is above 0) instead of overwritten, so two 500
                    // channels with 3 and 2 give 5. iTemp sums every channel either way.
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                } else if (sType.equals("03")) {
                    // Channel counts 03 to 0A repeat the same steps with one more 6-character
                    // block each. A frame shorter than its count implies throws from substring,
                    // and protocolAnalyse then clears its buffer.
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                } else if (sType.equals("04")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    int iIndex4 = Integer.parseInt(message.substring(34, 36), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                    ayyDataTypeCurUpdate.add(iIndex3);
                    int nCount4 = (int) ByteUtils.hexToLong(message.substring(36, 40));
                    iTemp += iIndex4 * nCount4;
                    if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                        if (nCount4 > 0)
                            updatePaperTube(true, iIndex4, nCount4);
                    } else {
                        updatePaperTube(false, iIndex4, nCount4);
                    }
                } else if (sType.equals("05")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    int iIndex4 = Integer.parseInt(message.substring(34, 36), 16) * iDivisor;
                    int iIndex5 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                    ayyDataTypeCurUpdate.add(iIndex3);
                    int nCount4 = (int) ByteUtils.hexToLong(message.substring(36, 40));
                    iTemp += iIndex4 * nCount4;
                    if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                        if (nCount4 > 0)
                            updatePaperTube(true, iIndex4, nCount4);
                    } else {
                        updatePaperTube(false, iIndex4, nCount4);
                    }
                    ayyDataTypeCurUpdate.add(iIndex4);
                    int nCount5 = (int) ByteUtils.hexToLong(message.substring(42, 46));
                    iTemp += iIndex5 * nCount5;
                    if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                        if (nCount5 > 0)
                            updatePaperTube(true, iIndex5, nCount5);
                    } else {
                        updatePaperTube(false, iIndex5, nCount5);
                    }
                } else if (sType.equals("06")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    int iIndex4 = Integer.parseInt(message.substring(34, 36), 16) * iDivisor;
                    int iIndex5 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                    int iIndex6 = Integer.parseInt(message.substring(46, 48), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                    ayyDataTypeCurUpdate.add(iIndex3);
                    int nCount4 = (int) ByteUtils.hexToLong(message.substring(36, 40));
                    iTemp += iIndex4 * nCount4;
                    if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                        if (nCount4 > 0)
                            updatePaperTube(true, iIndex4, nCount4);
                    } else {
                        updatePaperTube(false, iIndex4, nCount4);
                    }
                    ayyDataTypeCurUpdate.add(iIndex4);
                    int nCount5 = (int) ByteUtils.hexToLong(message.substring(42, 46));
                    iTemp += iIndex5 * nCount5;
                    if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                        if (nCount5 > 0)
                            updatePaperTube(true, iIndex5, nCount5);
                    } else {
                        updatePaperTube(false, iIndex5, nCount5);
                    }
                    ayyDataTypeCurUpdate.add(iIndex5);
                    int nCount6 = (int) ByteUtils.hexToLong(message.substring(48, 52));
                    iTemp += iIndex6 * nCount6;
                    if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                        if (nCount6 > 0)
                            updatePaperTube(true, iIndex6, nCount6);
                    } else {
                        updatePaperTube(false, iIndex6, nCount6);
                    }
                } else if (sType.equals("07")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    int iIndex4 = Integer.parseInt(message.substring(34, 36), 16) * iDivisor;
                    int iIndex5 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                    int iIndex6 = Integer.parseInt(message.substring(46, 48), 16) * iDivisor;
                    int iIndex7 = Integer.parseInt(message.substring(52, 54), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                    ayyDataTypeCurUpdate.add(iIndex3);
                    int nCount4 = (int) ByteUtils.hexToLong(message.substring(36, 40));
                    iTemp += iIndex4 * nCount4;
                    if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                        if (nCount4 > 0)
                            updatePaperTube(true, iIndex4, nCount4);
                    } else {
                        updatePaperTube(false, iIndex4, nCount4);
                    }
                    ayyDataTypeCurUpdate.add(iIndex4);
                    int nCount5 = (int) ByteUtils.hexToLong(message.substring(42, 46));
                    iTemp += iIndex5 * nCount5;
                    if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                        if (nCount5 > 0)
                            updatePaperTube(true, iIndex5, nCount5);
                    } else {
                        updatePaperTube(false, iIndex5, nCount5);
                    }
                    ayyDataTypeCurUpdate.add(iIndex5);
                    int nCount6 = (int) ByteUtils.hexToLong(message.substring(48, 52));
                    iTemp += iIndex6 * nCount6;
                    if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                        if (nCount6 > 0)
                            updatePaperTube(true, iIndex6, nCount6);
                    } else {
                        updatePaperTube(false, iIndex6, nCount6);
                    }
                    ayyDataTypeCurUpdate.add(iIndex6);
                    int nCount7 = (int) ByteUtils.hexToLong(message.substring(54, 58));
                    iTemp += iIndex7 * nCount7;
                    if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                        if (nCount7 > 0)
                            updatePaperTube(true, iIndex7, nCount7);
                    } else {
                        updatePaperTube(false, iIndex7, nCount7);
                    }
                } else if (sType.equals("08")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    int iIndex4 = Integer.parseInt(message.substring(34, 36), 16) * iDivisor;
                    int iIndex5 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                    int iIndex6 = Integer.parseInt(message.substring(46, 48), 16) * iDivisor;
                    int iIndex7 = Integer.parseInt(message.substring(52, 54), 16) * iDivisor;
                    int iIndex8 = Integer.parseInt(message.substring(58, 60), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                    ayyDataTypeCurUpdate.add(iIndex3);
                    int nCount4 = (int) ByteUtils.hexToLong(message.substring(36, 40));
                    iTemp += iIndex4 * nCount4;
                    if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                        if (nCount4 > 0)
                            updatePaperTube(true, iIndex4, nCount4);
                    } else {
                        updatePaperTube(false, iIndex4, nCount4);
                    }
                    ayyDataTypeCurUpdate.add(iIndex4);
                    int nCount5 = (int) ByteUtils.hexToLong(message.substring(42, 46));
                    iTemp += iIndex5 * nCount5;
                    if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                        if (nCount5 > 0)
                            updatePaperTube(true, iIndex5, nCount5);
                    } else {
                        updatePaperTube(false, iIndex5, nCount5);
                    }
                    ayyDataTypeCurUpdate.add(iIndex5);
                    int nCount6 = (int) ByteUtils.hexToLong(message.substring(48, 52));
                    iTemp += iIndex6 * nCount6;
                    if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                        if (nCount6 > 0)
                            updatePaperTube(true, iIndex6, nCount6);
                    } else {
                        updatePaperTube(false, iIndex6, nCount6);
                    }
                    ayyDataTypeCurUpdate.add(iIndex6);
                    int nCount7 = (int) ByteUtils.hexToLong(message.substring(54, 58));
                    iTemp += iIndex7 * nCount7;
                    if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                        if (nCount7 > 0)
                            updatePaperTube(true, iIndex7, nCount7);
                    } else {
                        updatePaperTube(false, iIndex7, nCount7);
                    }
                    ayyDataTypeCurUpdate.add(iIndex7);
                    int nCount8 = (int) ByteUtils.hexToLong(message.substring(60, 64));
                    iTemp += iIndex8 * nCount8;
                    if (ayyDataTypeCurUpdate.contains(iIndex8)) {
                        if (nCount8 > 0)
                            updatePaperTube(true, iIndex8, nCount8);
                    } else {
                        updatePaperTube(false, iIndex8, nCount8);
                    }
                } else if (sType.equals("09")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    int iIndex4 = Integer.parseInt(message.substring(34, 36), 16) * iDivisor;
                    int iIndex5 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                    int iIndex6 = Integer.parseInt(message.substring(46, 48), 16) * iDivisor;
                    int iIndex7 = Integer.parseInt(message.substring(52, 54), 16) * iDivisor;
                    int iIndex8 = Integer.parseInt(message.substring(58, 60), 16) * iDivisor;
                    int iIndex9 = Integer.parseInt(message.substring(64, 66), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                    ayyDataTypeCurUpdate.add(iIndex3);
                    int nCount4 = (int) ByteUtils.hexToLong(message.substring(36, 40));
                    iTemp += iIndex4 * nCount4;
                    if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                        if (nCount4 > 0)
                            updatePaperTube(true, iIndex4, nCount4);
                    } else {
                        updatePaperTube(false, iIndex4, nCount4);
                    }
                    ayyDataTypeCurUpdate.add(iIndex4);
                    int nCount5 = (int) ByteUtils.hexToLong(message.substring(42, 46));
                    iTemp += iIndex5 * nCount5;
                    if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                        if (nCount5 > 0)
                            updatePaperTube(true, iIndex5, nCount5);
                    } else {
                        updatePaperTube(false, iIndex5, nCount5);
                    }
                    ayyDataTypeCurUpdate.add(iIndex5);
                    int nCount6 = (int) ByteUtils.hexToLong(message.substring(48, 52));
                    iTemp += iIndex6 * nCount6;
                    if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                        if (nCount6 > 0)
                            updatePaperTube(true, iIndex6, nCount6);
                    } else {
                        updatePaperTube(false, iIndex6, nCount6);
                    }
                    ayyDataTypeCurUpdate.add(iIndex6);
                    int nCount7 = (int) ByteUtils.hexToLong(message.substring(54, 58));
                    iTemp += iIndex7 * nCount7;
                    if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                        if (nCount7 > 0)
                            updatePaperTube(true, iIndex7, nCount7);
                    } else {
                        updatePaperTube(false, iIndex7, nCount7);
                    }
                    ayyDataTypeCurUpdate.add(iIndex7);
                    int nCount8 = (int) ByteUtils.hexToLong(message.substring(60, 64));
                    iTemp += iIndex8 * nCount8;
                    if (ayyDataTypeCurUpdate.contains(iIndex8)) {
                        if (nCount8 > 0)
                            updatePaperTube(true, iIndex8, nCount8);
                    } else {
                        updatePaperTube(false, iIndex8, nCount8);
                    }
                    ayyDataTypeCurUpdate.add(iIndex8);
                    int nCount9 = (int) ByteUtils.hexToLong(message.substring(66, 70));
                    iTemp += iIndex9 * nCount9;
                    if (ayyDataTypeCurUpdate.contains(iIndex9)) {
                        if (nCount9 > 0)
                            updatePaperTube(true, iIndex9, nCount9);
                    } else {
                        updatePaperTube(false, iIndex9, nCount9);
                    }
                } else if (sType.equals("0A")) {
                    int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                    int iIndex2 = Integer.parseInt(message.substring(22, 24), 16) * iDivisor;
                    int iIndex3 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                    int iIndex4 = Integer.parseInt(message.substring(34, 36), 16) * iDivisor;
                    int iIndex5 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                    int iIndex6 = Integer.parseInt(message.substring(46, 48), 16) * iDivisor;
                    int iIndex7 = Integer.parseInt(message.substring(52, 54), 16) * iDivisor;
                    int iIndex8 = Integer.parseInt(message.substring(58, 60), 16) * iDivisor;
                    int iIndex9 = Integer.parseInt(message.substring(64, 66), 16) * iDivisor;
                    int iIndex10 = Integer.parseInt(message.substring(70, 72), 16) * iDivisor;
                    ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                    int nCount1 = (int) ByteUtils.hexToLong(message.substring(18, 22));
                    updatePaperTube(false, iIndex1, nCount1);
                    ayyDataTypeCurUpdate.add(iIndex1);
                    int nCount2 = (int) ByteUtils.hexToLong(message.substring(24, 28));
                    iTemp = iIndex1 * nCount1 + iIndex2 * nCount2;
                    if (ayyDataTypeCurUpdate.contains(iIndex2)) {
                        if (nCount2 > 0)
                            updatePaperTube(true, iIndex2, nCount2);
                    } else {
                        updatePaperTube(false, iIndex2, nCount2);
                    }
                    ayyDataTypeCurUpdate.add(iIndex2);
                    int nCount3 = (int) ByteUtils.hexToLong(message.substring(30, 34));
                    iTemp += iIndex3 * nCount3;
                    if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                        if (nCount3 > 0)
                            updatePaperTube(true, iIndex3, nCount3);
                    } else {
                        updatePaperTube(false, iIndex3, nCount3);
                    }
                    ayyDataTypeCurUpdate.add(iIndex3);
                    int nCount4 = (int) ByteUtils.hexToLong(message.substring(36, 40));
                    iTemp += iIndex4 * nCount4;
                    if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                        if (nCount4 > 0)
                            updatePaperTube(true, iIndex4, nCount4);
                    } else {
                        updatePaperTube(false, iIndex4, nCount4);
                    }
                    ayyDataTypeCurUpdate.add(iIndex4);
                    int nCount5 = (int) ByteUtils.hexToLong(message.substring(42, 46));
                    iTemp += iIndex5 * nCount5;
                    if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                        if (nCount5 > 0)
                            updatePaperTube(true, iIndex5, nCount5);
                    } else {
                        updatePaperTube(false, iIndex5, nCount5);
                    }
                    ayyDataTypeCurUpdate.add(iIndex5);
                    int nCount6 = (int) ByteUtils.hexToLong(message.substring(48, 52));
                    iTemp += iIndex6 * nCount6;
                    if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                        if (nCount6 > 0)
                            updatePaperTube(true, iIndex6, nCount6);
                    } else {
                        updatePaperTube(false, iIndex6, nCount6);
                    }
                    ayyDataTypeCurUpdate.add(iIndex6);
                    int nCount7 = (int) ByteUtils.hexToLong(message.substring(54, 58));
                    iTemp += iIndex7 * nCount7;
                    if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                        if (nCount7 > 0)
                            updatePaperTube(true, iIndex7, nCount7);
                    } else {
                        updatePaperTube(false, iIndex7, nCount7);
                    }
                    ayyDataTypeCurUpdate.add(iIndex7);
                    int nCount8 = (int) ByteUtils.hexToLong(message.substring(60, 64));
                    iTemp += iIndex8 * nCount8;
                    if (ayyDataTypeCurUpdate.contains(iIndex8)) {
                        if (nCount8 > 0)
                            updatePaperTube(true, iIndex8, nCount8);
                    } else {
                        updatePaperTube(false, iIndex8, nCount8);
                    }
                    ayyDataTypeCurUpdate.add(iIndex8);
                    int nCount9 = (int) ByteUtils.hexToLong(message.substring(66, 70));
                    iTemp += iIndex9 * nCount9;
                    if (ayyDataTypeCurUpdate.contains(iIndex9)) {
                        if (nCount9 > 0)
                            updatePaperTube(true, iIndex9, nCount9);
                    } else {
                        updatePaperTube(false, iIndex9, nCount9);
                    }
                    ayyDataTypeCurUpdate.add(iIndex9);
                    int nCount10 = (int) ByteUtils.hexToLong(message.substring(72, 76));
                    iTemp += iIndex10 * nCount10;
                    if (ayyDataTypeCurUpdate.contains(iIndex10)) {
                        if (nCount10 > 0)
                            updatePaperTube(true, iIndex10, nCount10);
                    } else {
                        updatePaperTube(false, iIndex10, nCount10);
                    }
                    ayyDataTypeCurUpdate.add(iIndex10);
                }
                // A report is sent only when a known channel count 01 to 0A was parsed.
                if (iTemp > -1) {
                    // Dividing by 1, 10 or 100 always terminates, so the exact division does not
                    // throw.
                    nCurTotalMoney = new BigDecimal(String.valueOf(iTemp)).divide(new BigDecimal(String.valueOf(iDecimal)));
                    // paperChanged records whether the note total moved; payout resends and
                    // sendDatas check it.
                    if (this.balancePaper.compareTo(nCurTotalMoney) != 0) {
                        this.paperChanged = true;
                        this.balancePaper = nCurTotalMoney;
                    } else {
                        this.paperChanged = false;
                    }
                    // Message 25 carries the status, paperDecimalCount and the whole tube list as
                    // JSON.
                    String sInfosCur = new Gson().toJson(paperTubes);
                    LogUtil.getInstance().i("MdbProtocol",
                            "commondAnalyse() 48 m_dBalancePaper: " + this.balancePaper + " iDivisor: " + iDivisor);
                    sendMessage(false, 25, parseStatusCode(status), this.paperDecimalCount, sInfosCur);
                }
            }
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("49")) {
            // "49" is a coin tube report; it is ignored unless the paper device is known present.
            if (message.length() < 12) {
                this.protocolSender.setBusy(false);
                return;
            }
            if (!this.paperDeviceExist) {
                this.protocolSender.setBusy(false);
                return;
            }

            int iDivisor = (int) ByteUtils.hexToLong(message.substring(8, 12));
            this.lastCoinDispense = iDivisor;
            String sDecimal = message.substring(12, 14);
            String sType = message.substring(14, 16);
            // Same decimal handling as the note report, stored in coinDecimalCount.
            int iDecimal = 100;
            if (sDecimal.equals("01")) {
                this.coinDecimalCount = 1;
                iDecimal = 10;
            } else if (sDecimal.equals("02")) {
                this.coinDecimalCount = 2;
            } else {
                if (sDecimal.equals("00")) {
                    this.coinDecimalCount = 3;
                }
                iDecimal = 1;
            }

            // 每个硬币管占 4 个十六进制字符：1 字节面额 + 1 字节枚数
            iTemp = -1;
            // Each tube takes 4 characters from position 16: a denomination byte times the
            // divisor, then a count byte. With divisor 5 and decimal "02", "0A14" and "1403" give
            // 50 × 20 and 100 × 3, a total of 1300, i.e. 13.
            if (sType.equals("01")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(18, 20), 16);
                iTemp = iIndex1 * iIndex3;
                addCoinTube(false, iIndex1, iIndex3);
            } else if (sType.equals("02")) {
                // Duplicate denominations within one report accumulate as in the note report.
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = Integer.parseInt(message.substring(18, 20), 16);
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = Integer.parseInt(message.substring(22, 24), 16);
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * Integer.parseInt(message.substring(22, 24), 16));
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }
            } else if (sType.equals("03")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = Integer.parseInt(message.substring(18, 20), 16);
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = Integer.parseInt(message.substring(22, 24), 16);
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * m_iIndex3);
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }
                ayyDataTypeCurUpdate.add(iIndex3);
                int iIndex = Integer.parseInt(message.substring(26, 28), 16);
                iTemp += iIndex4 * iIndex;
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }

            } else if (sType.equals("04")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                int iIndex5 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = (Integer.parseInt(message.substring(18, 20), 16));
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = (Integer.parseInt(message.substring(22, 24), 16));
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * m_iIndex3);
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }

                ayyDataTypeCurUpdate.add(iIndex3);
                int iIndex = (Integer.parseInt(message.substring(26, 28), 16));
                iTemp = iTemp + (iIndex4 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex4);
                iIndex = (Integer.parseInt(message.substring(30, 32), 16));
                iTemp = iTemp + (iIndex5 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex5, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex5, iIndex);
                }
            } else if (sType.equals("05")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                int iIndex5 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                int iIndex6 = Integer.parseInt(message.substring(32, 34), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = (Integer.parseInt(message.substring(18, 20), 16));
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = (Integer.parseInt(message.substring(22, 24), 16));
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * m_iIndex3);
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }
                ayyDataTypeCurUpdate.add(iIndex3);
                int iIndex = (Integer.parseInt(message.substring(26, 28), 16));
                iTemp = iTemp + (iIndex4 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex4);
                iIndex = (Integer.parseInt(message.substring(30, 32), 16));
                iTemp = iTemp + (iIndex5 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex5, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex5, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex5);
                iIndex = (Integer.parseInt(message.substring(34, 36), 16));
                iTemp = iTemp + (iIndex6 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex6, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex6, iIndex);
                }
            } else if (sType.equals("06")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                int iIndex5 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                int iIndex6 = Integer.parseInt(message.substring(32, 34), 16) * iDivisor;
                int iIndex7 = Integer.parseInt(message.substring(36, 38), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = (Integer.parseInt(message.substring(18, 20), 16));
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = (Integer.parseInt(message.substring(22, 24), 16));
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * m_iIndex3);
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }
                ayyDataTypeCurUpdate.add(iIndex3);
                int iIndex = (Integer.parseInt(message.substring(26, 28), 16));
                iTemp = iTemp + (iIndex4 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex4);
                iIndex = (Integer.parseInt(message.substring(30, 32), 16));
                iTemp = iTemp + (iIndex5 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex5, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex5, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex5);
                iIndex = (Integer.parseInt(message.substring(34, 36), 16));
                iTemp = iTemp + (iIndex6 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex6, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex6, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex6);
                iIndex = (Integer.parseInt(message.substring(38, 40), 16));
                iTemp = iTemp + (iIndex7 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex7, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex7, iIndex);
                }
            } else if (sType.equals("07")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                int iIndex5 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                int iIndex6 = Integer.parseInt(message.substring(32, 34), 16) * iDivisor;
                int iIndex7 = Integer.parseInt(message.substring(36, 38), 16) * iDivisor;
                int iIndex8 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                ayyDataTypeCurUpdate.add(iIndex1);
                // This branch reads the first tube's count inline and records its denomination
                // first; the resulting tube list and total match the other branches.
                iTemp = Integer.parseInt(message.substring(18, 20), 16) * iIndex1;
                addCoinTube(false, iIndex1, Integer.parseInt(message.substring(18, 20), 16));
                int iIndex = Integer.parseInt(message.substring(22, 24), 16);
                iTemp += iIndex3 * iIndex;
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex3, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex3, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex3);
                iIndex = Integer.parseInt(message.substring(26, 28), 16);
                iTemp += iIndex4 * iIndex;
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex4);
                iIndex = Integer.parseInt(message.substring(30, 32), 16);
                iTemp += iIndex5 * iIndex;
                if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex5, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex5, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex5);
                iIndex = Integer.parseInt(message.substring(34, 36), 16);
                iTemp += iIndex6 * iIndex;
                if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex6, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex6, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex6);
                iIndex = Integer.parseInt(message.substring(38, 40), 16);
                iTemp += iIndex7 * iIndex;
                if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex7, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex7, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex7);
                iIndex = Integer.parseInt(message.substring(42, 44), 16);
                iTemp += iIndex8 * iIndex;
                if (ayyDataTypeCurUpdate.contains(iIndex8)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex8, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex8, iIndex);
                }
            } else if (sType.equals("08")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                int iIndex5 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                int iIndex6 = Integer.parseInt(message.substring(32, 34), 16) * iDivisor;
                int iIndex7 = Integer.parseInt(message.substring(36, 38), 16) * iDivisor;
                int iIndex8 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                int iIndex9 = Integer.parseInt(message.substring(44, 46), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = (Integer.parseInt(message.substring(18, 20), 16));
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = (Integer.parseInt(message.substring(22, 24), 16));
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * m_iIndex3);
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }
                ayyDataTypeCurUpdate.add(iIndex3);
                int iIndex = (Integer.parseInt(message.substring(26, 28), 16));
                iTemp = iTemp + (iIndex4 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex4);
                iIndex = (Integer.parseInt(message.substring(30, 32), 16));
                iTemp = iTemp + (iIndex5 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex5, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex5, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex5);
                iIndex = (Integer.parseInt(message.substring(34, 36), 16));
                iTemp = iTemp + (iIndex6 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex6, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex6, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex6);
                iIndex = (Integer.parseInt(message.substring(38, 40), 16));
                iTemp = iTemp + (iIndex7 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex7, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex7, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex7);
                iIndex = (Integer.parseInt(message.substring(42, 44), 16));
                iTemp = iTemp + (iIndex8 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex8)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex8, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex8, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex8);
                iIndex = (Integer.parseInt(message.substring(46, 48), 16));
                iTemp = iTemp + (iIndex9 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex9)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex9, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex9, iIndex);
                }
            } else if (sType.equals("09")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                int iIndex5 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                int iIndex6 = Integer.parseInt(message.substring(32, 34), 16) * iDivisor;
                int iIndex7 = Integer.parseInt(message.substring(36, 38), 16) * iDivisor;
                int iIndex8 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                int iIndex9 = Integer.parseInt(message.substring(44, 46), 16) * iDivisor;
                int iIndex10 = Integer.parseInt(message.substring(48, 50), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = (Integer.parseInt(message.substring(18, 20), 16));
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = (Integer.parseInt(message.substring(22, 24), 16));
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * m_iIndex3);
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }
                ayyDataTypeCurUpdate.add(iIndex3);
                int iIndex = (Integer.parseInt(message.substring(26, 28), 16));
                iTemp = iTemp + (iIndex4 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex4);
                iIndex = (Integer.parseInt(message.substring(30, 32), 16));
                iTemp = iTemp + (iIndex5 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex5, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex5, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex5);
                iIndex = (Integer.parseInt(message.substring(34, 36), 16));
                iTemp = iTemp + (iIndex6 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex6, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex6, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex6);
                iIndex = (Integer.parseInt(message.substring(38, 40), 16));
                iTemp = iTemp + (iIndex7 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex7, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex7, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex7);
                iIndex = (Integer.parseInt(message.substring(42, 44), 16));
                iTemp = iTemp + (iIndex8 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex8)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex8, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex8, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex8);
                iIndex = (Integer.parseInt(message.substring(46, 48), 16));
                iTemp = iTemp + (iIndex9 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex9)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex9, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex9, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex9);
                iIndex = (Integer.parseInt(message.substring(50, 52), 16));
                iTemp = iTemp + (iIndex10 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex10)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex10, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex10, iIndex);
                }
            } else if (sType.equals("0A")) {
                int iIndex1 = Integer.parseInt(message.substring(16, 18), 16) * iDivisor;
                int iIndex3 = Integer.parseInt(message.substring(20, 22), 16) * iDivisor;
                int iIndex4 = Integer.parseInt(message.substring(24, 26), 16) * iDivisor;
                int iIndex5 = Integer.parseInt(message.substring(28, 30), 16) * iDivisor;
                int iIndex6 = Integer.parseInt(message.substring(32, 34), 16) * iDivisor;
                int iIndex7 = Integer.parseInt(message.substring(36, 38), 16) * iDivisor;
                int iIndex8 = Integer.parseInt(message.substring(40, 42), 16) * iDivisor;
                int iIndex9 = Integer.parseInt(message.substring(44, 46), 16) * iDivisor;
                int iIndex10 = Integer.parseInt(message.substring(48, 50), 16) * iDivisor;
                int iIndex11 = Integer.parseInt(message.substring(52, 54), 16) * iDivisor;
                ArrayList<Integer> ayyDataTypeCurUpdate = new ArrayList<>();
                int iTempCount = (Integer.parseInt(message.substring(18, 20), 16));
                addCoinTube(false, iIndex1, iTempCount);
                ayyDataTypeCurUpdate.add(iIndex1);
                int m_iIndex3 = (Integer.parseInt(message.substring(22, 24), 16));
                iTemp = (iIndex1 * iTempCount) + (iIndex3 * m_iIndex3);
                if (ayyDataTypeCurUpdate.contains(iIndex3)) {
                    if (m_iIndex3 > 0) {
                        addCoinTube(true, iIndex3, m_iIndex3);
                    }
                } else {
                    addCoinTube(false, iIndex3, m_iIndex3);
                }

                ayyDataTypeCurUpdate.add(iIndex3);
                int iIndex = (Integer.parseInt(message.substring(26, 28), 16));
                iTemp = iTemp + (iIndex4 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex4)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex4, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex4, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex4);
                iIndex = (Integer.parseInt(message.substring(30, 32), 16));
                iTemp = iTemp + (iIndex5 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex5)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex5, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex5, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex5);
                iIndex = (Integer.parseInt(message.substring(34, 36), 16));
                iTemp = iTemp + (iIndex6 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex6)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex6, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex6, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex6);
                iIndex = (Integer.parseInt(message.substring(38, 40), 16));
                iTemp = iTemp + (iIndex7 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex7)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex7, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex7, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex7);
                iIndex = (Integer.parseInt(message.substring(42, 44), 16));
                iTemp = iTemp + (iIndex8 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex8)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex8, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex8, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex8);
                iIndex = (Integer.parseInt(message.substring(46, 48), 16));
                iTemp = iTemp + (iIndex9 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex9)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex9, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex9, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex9);
                iIndex = (Integer.parseInt(message.substring(50, 52), 16));
                iTemp = iTemp + (iIndex10 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex10)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex10, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex10, iIndex);
                }
                ayyDataTypeCurUpdate.add(iIndex10);
                iIndex = (Integer.parseInt(message.substring(54, 56), 16));
                iTemp = iTemp + (iIndex11 * iIndex);
                if (ayyDataTypeCurUpdate.contains(iIndex11)) {
                    if (iIndex > 0) {
                        addCoinTube(true, iIndex11, iIndex);
                    }
                } else {
                    addCoinTube(false, iIndex11, iIndex);
                }
            }

            if (iTemp > -1) {
                nCurTotalMoney = (new BigDecimal(String.valueOf(iTemp)))
                        .divide(new BigDecimal(String.valueOf(iDecimal)));
                // Only a changed total sets coinChanged; an equal total leaves it as it was, and
                // payOutCoin clears it.
                if (this.balanceCoin.compareTo(nCurTotalMoney) != 0) {
                    this.coinChanged = true;
                    this.balanceCoin = nCurTotalMoney;
                }
                String sInfosCur = new Gson().toJson(coinTubes);
                LogUtil.getInstance().i("MdbProtocol",
                        "commondAnalyse() 49 m_dBalanceCoin: " + this.balanceCoin + " iDivisor: " + iDivisor);
                // Message 26 carries the status, coinDecimalCount and the tube list as JSON.
                sendMessage(false, 26, parseStatusCode(status), this.coinDecimalCount, sInfosCur);
            }
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("4A")) {
            this.protocolSender.setBusy(false);
            // Byte 3 is passed on as arg2 of message 27; values 59 to 63 first trigger a payout of
            // the whole balance.
            int iNote = Integer.parseInt(message.substring(6, 8), 16);
            if (iNote >= 59 && iNote <= 63) {
                requestCashStatus();
            }
            sendMessage(false, 27, parseStatusCode(status), iNote, message);
        } else if (message.startsWith("4B")) {
            // "4B" is a credit with a 3-byte amount at 6 to 11 and a decimal byte at 12 to 13; it
            // also ends any note-dispense marker.
            this.paperPayingOut = false;
            String sAmount = message.substring(6, 12);
            String sDecimal = message.substring(12, 14);
            int iDecimal;
            if (sDecimal.equals("01")) {
                iDecimal = 10;
            } else if (sDecimal.equals("02")) {
                iDecimal = 100;
            } else {
                iDecimal = 1;
            }
            int iAmount = (int) ByteUtils.hexToLong(sAmount);
            LogUtil.getInstance().d("MdbProtocol", "commondAnalyse() iDec: " + iDecimal + " amount: " + sAmount
                    + " iAmount: " + iAmount + " m_dPayBalance: " + this.payBalance);
            // iDecimal can only be 1, 10 or 100 here, so the credit is applied; "000064" with "01"
            // adds 10.
            if (1 == iDecimal || 10 == iDecimal || 100 == iDecimal) {
                if (changeModeEnabled) {
                    paperPreStorage = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(iDecimal)))
                            .add(paperPreStorage);
                    addPaperPayout(iAmount, 1);
                } else {
                    payBalance = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(iDecimal)))
                            .add(payBalance);
                }
            }
            this.payOutInProgress = false;
            this.busyStartTime = System.currentTimeMillis();
            // payMethod 0 makes payOutCash try notes first.
            this.payMethod = 0;
            // The amount is reported as double text, e.g. "10.0", and arg2 is the raw decimal
            // byte.
            String sDispense = String.valueOf(iAmount * 1.0 / iDecimal);
            sendMessage(false, 28, parseStatusCode(status), Integer.parseInt(sDecimal, 16), sDispense);
            this.protocolSender.setBusy(false);
            // Card init follows each such credit.
            sendCardInit();
        } else if (message.startsWith("4C")) {
            // "4C" has a 2-byte amount at 6 to 9 and a decimal byte at 10 to 11. It is credited
            // the same way, into coinPreStorage and paperReserve in change mode, sets payMethod 1
            // (coins first), and reports message 29 before a card disable.
            String sAmount = message.substring(6, 10);
            String sDecimal = message.substring(10, 12);
            int iAmount;
            int iDecimal;
            if (sDecimal.equals("01")) {
                iDecimal = 10;
            } else if (sDecimal.equals("02")) {
                iDecimal = 100;
            } else {
                iDecimal = 1;
            }
            this.payOutInProgress = false;
            busyStartTime = System.currentTimeMillis();
            iAmount = (int) ByteUtils.hexToLong(sAmount);
            LogUtil.getInstance().d("MdbProtocol", "commondAnalyse() iDec: " + iDecimal + " amount: " + sAmount
                    + " iAmount: " + iAmount + " (Int(amount,16)): " + Integer.parseInt(sAmount, 16)
                    + " m_dPayBalance: " + this.payBalance);
            if (1 == iDecimal || 10 == iDecimal || 100 == iDecimal) {
                if (changeModeEnabled) {
                    coinPreStorage = new BigDecimal(String.valueOf(iAmount))
                            .divide(new BigDecimal(String.valueOf(iDecimal))).add(coinPreStorage);
                    addPaperReserve(iAmount, 1);
                } else {
                    payBalance = new BigDecimal(String.valueOf(iAmount))
                            .divide(new BigDecimal(String.valueOf(iDecimal))).add(payBalance);
                }
            }
            payMethod = 1;
            String sDispense = String.valueOf(iAmount * 1.0 / iDecimal);
            sendMessage(false, 29, parseStatusCode(status), Integer.parseInt(sDecimal, 16), sDispense);
            this.protocolSender.setBusy(false);
            sendCardDisable();
        } else if (message.startsWith("4D")) {
            // "4D" is read by the last written command. After 47 the stop is confirmed and waiting
            // ends. After 46 the pay request is acknowledged, and with status "00" message 46
            // reports slot and amount.
            if (47 == cmdType) {
                this.cardPayWaiting = false;
                this.reSendStopPayCount = 0;
                sendMessage(false, 47, -1, -1, null);
            } else if (46 == cmdType) {
                this.sendCardDataCount = 0;
                if ("00".equals(status)) {
                    sendMessage(false, 46, reqCardSlotNo, -1, this.cardPayAmount);
                }
            }
            LogUtil.getInstance().d("MdbProtocol",
                    "commondAnalyse() getSlotNo: " + currentFrame.getSlotNo() + " getValue: "
                            + currentFrame.getValueText() + " m_iCmdType: " + cmdType);
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("4E")) {
            LogUtil.getInstance().d("MdbProtocol", "commondAnalyse() CMD_UPLOAD_CARD_PAY cmdData: " + message);
            // "4E" confirms an upload; the record matching currentFrame's slot and amount text
            // leaves the queue, ending its resends.
            this.cardUploadCount = 0;
            removeCashRecord(currentFrame.getSlotNo(), currentFrame.getValueText());
            this.protocolSender.setBusy(false);
            cmdType = -1;
        } else if (message.startsWith("4F")) {
            // "4F" is a card payment result and also proves the reader is present. Amount at 6 to
            // 9 and decimal at 10 to 11.
            this.cardDeviceExist = true;
            this.cardNotExistCount = 0;

            String sAmount = message.substring(6, 10);
            String sDecimal = message.substring(10, 12);
            Integer.parseInt(message.substring(12, 14), 16);

            // Same 01/02/other mapping to 10, 100 and 1.
            int iDecimal = sDecimal.equals("01") ? 10 : sDecimal.equals("02") ? 100 : 1;

            BigDecimal fAmount = (new BigDecimal(String.valueOf(ByteUtils.hexToLong(sAmount))))
                    .divide(new BigDecimal(String.valueOf(iDecimal)));
            LogUtil.getInstance().d("MdbProtocol", "commondAnalyse() CMD_CARD_PAY_FINISH fAmount: " + fAmount
                    + " m_iReqCardSlotNo: " + this.reqCardSlotNo + " m_strCardPayAmount: " + cardPayAmount);
            // A positive amount is reported as message 48 with arg1 0, zero as arg1 -1, both with
            // the requested slot and amount.
            if (fAmount.compareTo(BigDecimal.ZERO) > 0) {
                sendMessage(false, 48, 0, reqCardSlotNo, cardPayAmount);
            } else {
                sendMessage(false, 48, -1, reqCardSlotNo, cardPayAmount);
            }
            this.cardPayWaiting = false;
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("50")) {
            // "50" starts a payout of the whole balance.
            requestCashStatus();
        } else if (message.startsWith("52")) {
            LogUtil.getInstance().d("MdbProtocol", "commondAnalyse() ship cmdData: " + message + " getSlotNo: "
                    + currentFrame.getSlotNo() + " getTradeNo: " + currentFrame.getTradeNo());
            // "52" acknowledges a ship result; with status "00" its record is removed by
            // currentFrame's trade number, which stops checkQueuedCardShip from resending it.
            this.cardPayShipCount = 0;
            if (status.equals("00")) {
                removeCardShipRecord(currentFrame.getSlotNo(), currentFrame.getTradeNo());
            }
            this.protocolSender.setBusy(false);
            cmdType = -1;
        } else if (message.startsWith("53")) {
            // "53" reports note payout progress, with byte 3 as the sub-code.
            String curAmountHex = message.substring(6, 8);
            if ("01".equals(curAmountHex)) {
                // Start ("01"): the requested amount comes off payBalance, floored at 0, and
                // paperPayingOut blocks new payouts until the end reply.
                if (this.payBalance.compareTo(this.payOutMoney) >= 0) {
                    this.payBalance = this.payBalance.subtract(this.payOutMoney);
                } else {
                    this.payBalance = new BigDecimal("0");
                }
                LogUtil.getInstance().i("MdbProtocol", "commondAnalyse 53 CMD_PAYOUT_START m_dPayBalance: "
                        + this.payBalance + " m_dPayOutMoney: " + this.payOutMoney);
                sendMessage(false, 30, parseStatusCode(status), -1, null);
                this.paperPayingOut = true;
                this.protocolSender.setBusy(false);
            } else if ("02".equals(curAmountHex)) {
                // End ("02"): dispensed amount at 8 to 11 in device units. The amount deducted at
                // start is added back and the dispensed amount subtracted, in hundredths. Balance
                // 10 after deducting 10, with 100 dispensed at one decimal, gives 10 paid, 0
                // unpaid, and the balance goes to 20 and then back to 10.
                int iAmount = (int) ByteUtils.hexToLong(message.substring(8, 12));
                BigDecimal nPaperPayoutCurrent = new BigDecimal(String.valueOf(iAmount))
                        .divide(new BigDecimal(String.valueOf(getPaperDecimal())));
                // 未出款金额（分）
                iTemp = subtractNonNegative(
                        payOutMoney.multiply(new BigDecimal(String.valueOf(100))).intValue(),
                        nPaperPayoutCurrent.multiply(new BigDecimal(String.valueOf(100))).intValue());
                payBalance = payBalance.add(payOutMoney);
                payBalance = (new BigDecimal(
                        String.valueOf(subtractNonNegative(
                                payBalance.multiply(new BigDecimal(String.valueOf(100))).intValue(),
                                nPaperPayoutCurrent.multiply(new BigDecimal(String.valueOf(100))).intValue()))))
                        .divide(new BigDecimal(String.valueOf(100)));
                nCurTotalMoney = (new BigDecimal(String.valueOf(iTemp)))
                        .divide(new BigDecimal(String.valueOf(100)));
                BigDecimal dAmount = new BigDecimal(String.valueOf(iAmount))
                        .divide(new BigDecimal(String.valueOf(getPaperDecimal())));
                LogUtil.getInstance().d("MdbProtocol",
                        "commondAnalyse 53 m_dBalanceCoin: " + this.balanceCoin
                                + " m_dPayBalance: " + this.payBalance
                                + " dPayOutMoney: " + nCurTotalMoney
                                + " dAmount: " + dAmount);
                this.paperPayingOut = false;
                // arg1 is 0 when some amount went unpaid and -1 when all of it was paid; obj is
                // "unpaid|requested|dispensed".
                if (iTemp > 0) {
                    sendMessage(false, 30, 0, 0, nCurTotalMoney.toString() + "|"
                            + payOutMoney.toString() + "|" + dAmount.toString());
                } else {
                    sendMessage(false, 30, -1, 0, nCurTotalMoney.toString() + "|"
                            + payOutMoney.toString() + "|" + dAmount.toString());
                }
                // The bill just paid leaves the queue. The next one is then paid out, else the
                // coin remainder of mode 2, else the payout ends with card init.
                if (this.paperChangeQueue.size() > 0) {
                    Integer removeMonery = this.paperChangeQueue.get(0);
                    this.paperChangeQueue.remove(0);
                    LogUtil.getInstance().i("MdbProtocol", "commondAnalyse 53 paper removeMoney: " + removeMonery);
                }
                this.protocolSender.setBusy(false);
                if (this.paperChangeQueue.size() > 0) {
                    Integer nextPaperMoney = this.paperChangeQueue.get(0);
                    LogUtil.getInstance().i("MdbProtocol",
                            "commondAnalyse 53 paper payoutMoney: " + nextPaperMoney);
                    this.payOutCount = 0;
                    payOutPaper(new BigDecimal(String.valueOf(nextPaperMoney.intValue())));
                } else if (!ByteUtils.isDigits(this.remainCoinPayout)
                        && !ByteUtils.isDecimal(this.remainCoinPayout)) {
                    sendCardInit();
                    this.payOutInProgress = false;
                    this.payOutCount = 0;
                } else {
                    LogUtil.getInstance().i("MdbProtocol",
                            "commondAnalyse 53 m_strRemainCoinPayout: " + this.remainCoinPayout);
                    this.payOutCount = 0;
                    payOutCoin(new BigDecimal(this.remainCoinPayout));
                    this.remainCoinPayout = null;
                }
                this.busyStartTime = System.currentTimeMillis();
            } else {
                this.protocolSender.setBusy(false);
            }
        } else if (message.startsWith("54")) {
            String curAmountHex = message.substring(6, 8);
            if ("01".equals(curAmountHex)) {
                // "54" reports coin payout; the start ("01") only sets coinChanged, which stops
                // coin resends.
                this.coinChanged = true;
                sendMessage(false, 31, parseStatusCode(status), -1, null);
                this.protocolSender.setBusy(false);
            } else if ("02".equals(curAmountHex)) {
                // End ("02"): dispensed coins at 8 to 11. Nothing was deducted at start, so
                // payBalance just loses the dispensed amount, floored at 0. Requested 1.5 with 150
                // dispensed at two decimals gives 0 unpaid and lowers the balance by 1.5.
                int iAmount = (int) ByteUtils.hexToLong(message.substring(8, 12));
                BigDecimal nHandCoinTotal = new BigDecimal(String.valueOf(iAmount))
                        .divide(new BigDecimal(String.valueOf(getCoinDecimal())));
                // 未出款金额（分）
                iTemp = subtractNonNegative(
                        payOutMoney.multiply(new BigDecimal(String.valueOf(100))).intValue(),
                        nHandCoinTotal.multiply(new BigDecimal(String.valueOf(100))).intValue());
                payBalance = (new BigDecimal(
                        String.valueOf(subtractNonNegative(
                                payBalance.multiply(new BigDecimal(String.valueOf(100))).intValue(),
                                nHandCoinTotal.multiply(new BigDecimal(String.valueOf(100))).intValue()))))
                        .divide(new BigDecimal(String.valueOf(100)));
                nCurTotalMoney = new BigDecimal(String.valueOf(iAmount))
                        .divide(new BigDecimal(String.valueOf(getCoinDecimal())));
                BigDecimal dPayOutMoney = (new BigDecimal(String.valueOf(iTemp)))
                        .divide(new BigDecimal(String.valueOf(100)));
                LogUtil.getInstance().d("MdbProtocol",
                        "commondAnalyse() 54 dAmount: " + nCurTotalMoney
                                + " dPayOutMoney: " + dPayOutMoney
                                + " m_dPayBalance: " + payBalance);
                // Message 31: arg1 is 0 if an amount remains unpaid, -1 otherwise; obj is
                // "unpaid|requested|dispensed".
                if (iTemp > 0) {
                    sendMessage(false, 31, 0, 0, dPayOutMoney.toString() + "|"
                            + payOutMoney.toString() + "|" + nCurTotalMoney.toString());
                } else {
                    sendMessage(false, 31, -1, 0, dPayOutMoney.toString() + "|"
                            + payOutMoney.toString() + "|" + nCurTotalMoney.toString());
                }
                this.protocolSender.setBusy(false);
                // The coin payout ends here: card disable is sent, and the payout flag and counter
                // are cleared.
                sendCardDisable();
                this.payOutInProgress = false;
                this.payOutCount = 0;
                this.busyStartTime = System.currentTimeMillis();
            } else {
                this.protocolSender.setBusy(false);
            }
        } else if (message.startsWith("56")) {
            // "56", "57", "59" and "5A" are forwarded as messages 33, 34, 35 or 36, and 37 with
            // the raw frame; for "59", status "01" picks 35.
            sendMessage(false, 33, parseStatusCode(status), -1, message);
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("57")) {
            sendMessage(false, 34, parseStatusCode(status), -1, message);
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("59")) {
            if (message.substring(4, 6).equals("01")) {
                sendMessage(false, 35, parseStatusCode(status), -1, message);
            } else {
                sendMessage(false, 36, parseStatusCode(status), -1, message);
            }
            this.protocolSender.setBusy(false);
        } else if (message.startsWith("5A")) {
            sendMessage(false, 37, parseStatusCode(status), -1, message);
            this.protocolSender.setBusy(false);
        } else {
            // Any other accepted first byte only releases the sender.
            this.protocolSender.setBusy(false);
        }
    }

    /** 解析回传的十六进制协议数据，按帧拆包并校验后分发 */
    public void protocolAnalyse(String data) {
        // Input is hex text whose chunks may split a frame or hold several; empty input is only
        // logged.
        if (data == null || data.length() <= 0) {
            LogUtil.getInstance().w("MdbProtocol", "protocolAnalyse() hexCmdData: " + data + " m_read_sbuff: "
                    + this.readBuffer);
            return;
        }
        int iIndex;
        // Appended before any check, so a partial frame waits here for the next chunk.
        readBuffer.append(data);
        if (readBuffer.length() < 8) {
            return;
        }
        try {
            while (readBuffer.length() >= 8) {
                String header = readBuffer.toString();
                // Unknown first byte: drop one byte (two characters) and scan again.
                if (!isKnownStatusCode(header)) {
                    readBuffer.delete(0, 2);
                    continue;
                }
                String lengthHex = readBuffer.substring(2, 4);
                // Frame length in characters is the length byte × 2 plus 6 for the first byte, the
                // length byte and the checksum, so "03" gives 12. A shorter buffer waits for more
                // data.
                iIndex = (Integer.parseInt(lengthHex, 16)) * 2 + 6;
                if (readBuffer.length() < iIndex)
                    return;
                String packet = readBuffer.substring(0, iIndex);
                // A checksum mismatch drops only the first byte, so a real frame starting inside
                // the rejected text is still found.
                if (!isValidChecksum(packet)) {
                    readBuffer.delete(0, 2);
                    continue;
                }
                // The frame leaves the buffer before it is handled, so an exception while handling
                // does not replay it.
                readBuffer.delete(0, iIndex);
                analyseCommand(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.getInstance().w("MdbProtocol", "protocolAnalyse() Exception e: " + e + " m_read_sbuff: "
                    + this.readBuffer);
            // Any exception, such as non-hex length text or a frame read past its end, clears the
            // whole buffer, including partial frames after it.
            readBuffer.delete(0, readBuffer.length());
        }
    }

    /**
     * Difference clamped at 0, so 100 − 150 gives 0; the payout handlers use it for unpaid amounts
     * and balances in hundredths.
     */
    private int subtractNonNegative(int minuend, int subtrahend) {
        int result = minuend - subtrahend;
        return result < 0 ? 0 : result;
    }
}
