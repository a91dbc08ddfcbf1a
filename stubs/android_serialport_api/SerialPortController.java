/*
 * Stand-in for the kiosk's serial ports and the control boards behind them (a device: not rebuilt).
 * It replaces the vendor's android_serialport_api.SerialPortController with the members the
 * springboard drivers call, and answers their frames the way the boards do:
 *  - port 1, spring board (弹簧机, board type 5): host frame "A ~A C ~C D ~D", reply "A ST ER HS SUM";
 *  - port 2, locker board (格子机, board type 6): host frame "02 LEN CMD g addr … SUM 03 XOR",
 *    reply "02 06 CMD g EXIST 00 00 SUM 03 XOR" (for the vend, 40, the ship status in place of EXIST).
 *  - MDB port, with mdb board type 0: an MDB coin acceptor (tubes of 0.50 and 1.00, 20 coins each), a note
 *    validator with a recycler (10 notes of 5.00) and a card reader; frame "CMD LEN data… SUM", SUM = low byte of the sum of the bytes before it;
 *  - MDB port, with mdb board type 256: the 5-inch payment board instead; frame
 *    "02 LEN(2) CMD ADDR SEQ STATUS JSON… SUM(2) 03", it answers command category c with 80+c;
 *  - digital display port: host frame "02 06 A0 DEC SLOT PH PL BCC 03 XOR", reply "02 03 A0 RES A0+RES 03 XOR";
 *    it keeps the price each slot shows.
 * Replies are posted to the port's handler (what 70/74, arg1 = length, arg2 = board type, obj = bytes;
 * what 80 on the MDB port, 81 on the display port).
 * Each slot keeps a state (ok, empty, jammed) so that select, ship and status queries get true answers;
 * a test may make a slot empty or jammed, open the door, or silence the boards, and put in a coin, a note
 * or a card payment, or have the card reader decline a card.
 */
package android_serialport_api;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallanor.springboard.control.TcnShareUseData;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPortController {
    public static final int SLOT_OK = 0;
    /** 无货：选货、查询失败 */
    public static final int SLOT_EMPTY = 1;
    /** 卡货：电机转动但掉货检测没有看到商品 */
    public static final int SLOT_JAMMED = 2;

    private static final long REPLY_DELAY_MS = 20;
    private static final SerialPortController instance = new SerialPortController();

    private final Handler[] handlers = new Handler[5];
    private final int[] boardTypes = new int[5];
    private final Map<Integer, Integer> slots = new ConcurrentHashMap<>();
    private volatile boolean doorOpen = false;
    private volatile boolean silent = false;

    /** 硬币找零管面额(分)与枚数 */
    private static final int[] COIN_TUBES = { 50, 100 };
    private final int[] tubeCounts = { 20, 20 };
    /** 纸币找零器面额(分)与张数 */
    private static final int RECYCLER_NOTE = 500;
    private int recyclerCount = 10;
    private volatile Handler mdbHandler = null;
    private volatile Handler displayHandler = null;
    private final Map<Integer, String> display = new ConcurrentHashMap<>();
    /** 等待刷卡的请求：MDB 为金额两字节与货道号 */
    private byte[] cardRequest = null;
    private int reportSeq = 0;
    private int shipSlot = -1;
    private String payoutAmount = "0";

    public static SerialPortController getInstance() {
        return instance;
    }

    /** 货道状态，货道号同应用：1-99 在弹簧机，100 以上在格子机(组号 = 货道号 / 100) */
    public void setSlotState(int slotNo, int state) {
        slots.put(slotNo, state);
    }

    public void setDoorOpen(boolean open) {
        doorOpen = open;
    }

    /** 驱动板不再应答 */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setHandler(Handler handler) { handlers[1] = handler; }
    public void setHandlerNew(Handler handler) { handlers[2] = handler; }
    public void setHandlerThird(Handler handler) { handlers[3] = handler; }
    public void setHandlerFourth(Handler handler) { handlers[4] = handler; }
    public void setHandlerMDB(Handler handler) { mdbHandler = handler; }
    public void setHandlerDgtDsp(Handler handler) { displayHandler = handler; }

    public void openSerialPort(int boardType, String devKey, String baudKey) { open(1, boardType, TcnShareUseData.getInstance().getBoardSerPortFirst()); }
    public void openSerialPortNew(int boardType, String devKey, String baudKey) { open(2, boardType, TcnShareUseData.getInstance().getBoardSerPortSecond()); }
    public void openSerialPortThird(int boardType, String devKey, String baudKey) { open(3, boardType, null); }
    public void openSerialPortFourth(int boardType, String devKey, String baudKey) { open(4, boardType, null); }
    public void openSerialPortMDB(String dev, String baud) { }
    public void openSerialPortDgtDsp(String path, int baud) { }

    public void writeDataImmediately(byte[] data) { write(1, data); }
    public void writeDataImmediatelyNew(byte[] data) { write(2, data); }
    public void writeDataImmediatelyThird(byte[] data) { write(3, data); }
    public void writeDataImmediatelyFourth(byte[] data) { write(4, data); }
    public synchronized void writeDataImmediatelyMDB(byte[] data) {
        if (fiveInch()) {
            if (0x02 == data[0]) {
                fiveInchReply(data);
            }
        } else if (0x02 != data[0]) {
            mdbReply(data);
        }
    }

    public void writeDataDgtDsp(byte[] data) {
        int res = 1;
        if (10 == data.length && data[7] == (byte) (data[2] + data[3] + data[4] + data[5] + data[6]) && 0 == xor(data, 10)) {
            res = 0;
            int price = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
            display.put(data[4] & 0xFF, BigDecimal.valueOf(price, (data[3] & 0xFF) >> 4).toPlainString());
        }
        byte[] reply = { 0x02, 0x03, (byte) 0xA0, (byte) res, (byte) (0xA0 + res), 0x03, 0 };
        reply[6] = xor(reply, 6);
        post(displayHandler, 81, reply, REPLY_DELAY_MS);
    }

    /** 数码管上该货道显示的价格 */
    public String getDisplayText(int slotNo) {
        return display.get(slotNo);
    }

    /** 投入硬币，如 "1.00" */
    public synchronized void insertCoin(String amount) {
        int cents = new BigDecimal(amount).movePointRight(2).intValue();
        if (fiveInch()) {
            report("C", amount);
            return;
        }
        for (int i = 0; i < COIN_TUBES.length; i++) {
            if (COIN_TUBES[i] == cents) {
                tubeCounts[i]++;
            }
        }
        post(mdbHandler, 80, mdbFrame(0x4C, 0, cents >> 8, cents, 2), REPLY_DELAY_MS);
    }

    /** 投入纸币，如 "5.00" */
    public synchronized void insertNote(String amount) {
        int cents = new BigDecimal(amount).movePointRight(2).intValue();
        if (fiveInch()) {
            report("B", amount);
            return;
        }
        post(mdbHandler, 80, mdbFrame(0x4B, 0, cents >> 16, cents >> 8, cents, 2), REPLY_DELAY_MS);
    }

    /** 顾客刷卡付款：应答等待中的刷卡请求 */
    public synchronized void payByCard() {
        if (fiveInch()) {
            report("CARD", "3");
        } else if (null != cardRequest) {
            post(mdbHandler, 80, mdbFrame(0x4F, 0, cardRequest[0], cardRequest[1], 1, cardRequest[2]), REPLY_DELAY_MS);
            cardRequest = null;
        }
    }

    /** 刷卡失败：读卡器以金额 0 应答等待中的刷卡请求 */
    public synchronized void declineCard() {
        if (null != cardRequest) {
            post(mdbHandler, 80, mdbFrame(0x4F, 0, 0, 0, 1, cardRequest[2]), REPLY_DELAY_MS);
            cardRequest = null;
        }
    }

    /** mdb 板类型 256：MDB 口上是5寸屏支付板 */
    private static boolean fiveInch() {
        return 256 == TcnShareUseData.getInstance().getMdbBoardType();
    }

    private void mdbReply(byte[] data) {
        int cmd = data[0] & 0xFF;
        if (0x49 == cmd) {
            // 找零管数据：分度 5，两位小数，各管面额/分度与枚数
            post(mdbHandler, 80, mdbFrame(cmd, 0, 0, 0, 5, 2, COIN_TUBES.length,
                    COIN_TUBES[0] / 5, tubeCounts[0], COIN_TUBES[1] / 5, tubeCounts[1]), REPLY_DELAY_MS);
        } else if (0x48 == cmd && 0x0C == data[2]) {
            // 纸币找零器数据：分度 100，两位小数，一种面额/分度与两字节张数
            post(mdbHandler, 80, mdbFrame(cmd, 0, 0, 0, 100, 2, 1,
                    RECYCLER_NOTE / 100, recyclerCount >> 8, recyclerCount), REPLY_DELAY_MS);
        } else if (0x53 == cmd || 0x54 == cmd) {
            // 找零：先应答开始，再报实付金额
            int amount = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            int paid = (0x54 == cmd) ? payCoins(amount) : payNotes(amount);
            post(mdbHandler, 80, mdbFrame(cmd, 0, 1), REPLY_DELAY_MS);
            post(mdbHandler, 80, mdbFrame(cmd, 0, 2, paid >> 8, paid), 500);
        } else {
            if (0x4D == cmd) {
                cardRequest = new byte[] { data[2], data[3], data[5] };
            }
            post(mdbHandler, 80, mdbFrame(cmd, 0), REPLY_DELAY_MS);
        }
    }

    private int payCoins(int amount) {
        int paid = 0;
        for (int i = COIN_TUBES.length - 1; i >= 0; i--) {
            while (tubeCounts[i] > 0 && paid + COIN_TUBES[i] <= amount) {
                tubeCounts[i]--;
                paid += COIN_TUBES[i];
            }
        }
        return paid;
    }

    private int payNotes(int amount) {
        int notes = Math.min(recyclerCount, amount / RECYCLER_NOTE);
        recyclerCount -= notes;
        return notes * RECYCLER_NOTE;
    }

    private static byte[] mdbFrame(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) cmd;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] += frame[i];
        }
        return frame;
    }

    private void fiveInchReply(byte[] data) {
        int category = data[3];
        if (0x00 == category) {
            report(null, null);
            return;
        }
        JsonObject request = JsonParser.parseString(new String(data, 6, data.length - 9)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        int status = 0;
        if (0x01 == category || 0x02 == category) {
            answer.add("ORDER", request.get("ORDER"));
            answer.add("CMDSON", request.get("CMDSON"));
        }
        boolean command = request.has("CMDSON") && 1 == request.get("CMDSON").getAsInt();
        if (0x01 == category && command) {
            // 出货：货道正常则接受
            shipSlot = request.get("SLNUM").getAsInt();
            status = (SLOT_OK == slotState(shipSlot)) ? 0 : 1;
            answer.addProperty("SLNUM", shipSlot);
        } else if (0x01 == category) {
            answer.addProperty("SLNUM", shipSlot);
            answer.addProperty("RESULT", 0);
        } else if (0x02 == category && command) {
            payoutAmount = request.get("AMOUNT").getAsString();
        } else if (0x02 == category) {
            // 找零结果：全部付出
            answer.addProperty("CHAMT", payoutAmount);
            answer.addProperty("REMAIN", "0");
        } else if (0x05 == category) {
            answer.addProperty("OPT", 4);
            answer.addProperty("OPTSTA", 0);
        }
        post(mdbHandler, 80, fiveInchFrame(0x80 + category, data[5], status, answer), REPLY_DELAY_MS);
    }

    /** 5寸屏板的状态上报(80)，带一个键值 */
    private void report(String key, String value) {
        JsonObject json = new JsonObject();
        if (null != key) {
            json.addProperty(key, value);
        }
        reportSeq = (reportSeq % 0xFF) + 1;
        post(mdbHandler, 80, fiveInchFrame(0x80, reportSeq, 0, json), REPLY_DELAY_MS);
    }

    private static byte[] fiveInchFrame(int cmd, int seq, int status, JsonObject json) {
        byte[] body = json.toString().getBytes();
        int length = body.length + 10;
        byte[] frame = new byte[length];
        frame[0] = 0x02;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = (byte) cmd;
        frame[5] = (byte) seq;
        frame[6] = (byte) status;
        System.arraycopy(body, 0, frame, 7, body.length);
        int sum = 0;
        for (int i = 0; i < length - 3; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[length - 3] = (byte) (sum >> 8);
        frame[length - 2] = (byte) sum;
        frame[length - 1] = 0x03;
        return frame;
    }

    private static byte xor(byte[] data, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) {
            x ^= data[i];
        }
        return x;
    }

    private void post(Handler handler, int what, byte[] reply, long delayMs) {
        if (!silent && null != handler) {
            handler.sendMessageDelayed(handler.obtainMessage(what, reply.length, 0, reply), delayMs);
        }
    }

    private void open(int port, int boardType, String path) {
        boardTypes[port] = boardType;
        if (TextUtils.isEmpty(path) && null != handlers[port]) {
            // 串口未配置
            handlers[port].obtainMessage(71, port, boardType).sendToTarget();
        }
    }

    private void write(int port, byte[] data) {
        byte[] reply = null;
        if (5 == boardTypes[port] && data.length >= 6) {
            reply = springReply(data);
        } else if (6 == boardTypes[port] && data.length >= 6 && data[0] == 0x02) {
            reply = latticeReply(data);
        }
        Handler handler = handlers[port];
        if (silent || null == reply || null == handler) {
            return;
        }
        int what = (1 == port) ? 70 : 72 + port;
        handler.sendMessageDelayed(handler.obtainMessage(what, reply.length, boardTypes[port], reply), REPLY_DELAY_MS);
    }

    private byte[] springReply(byte[] data) {
        int group = data[0] & 0xFF;
        int cmd = data[2] & 0xFF;
        int status = 0x5D, err = 0, sensor = 0xAA;
        if (0xDF == cmd) {
            err = doorOpen ? 1 : 0;
            sensor = 0;
        } else if (0xDC == cmd) {
            sensor = 0;
        } else if (cmd > 0x78 && cmd <= 0x78 + 99) {
            // 选货、查询、出货前检测
            if (SLOT_EMPTY == slotState(group * 100 + cmd - 0x78)) {
                status = 0x5C;
                err = 0x02;
            }
        } else if (cmd >= 1 && cmd <= 99) {
            // 出货
            if (SLOT_JAMMED == slotState(group * 100 + cmd)) {
                sensor = 0x33;
            }
        }
        return new byte[] { (byte) group, (byte) status, (byte) err, (byte) sensor, (byte) (group + status + err + sensor) };
    }

    private byte[] latticeReply(byte[] data) {
        int cmd = data[2] & 0xFF;
        int group = data[3] & 0xFF;
        int exist = 1;
        if (0x10 == cmd && SLOT_EMPTY == slotState(group * 100 + (data[4] & 0xFF))) {
            exist = 0;
        } else if (0x40 == cmd) {
            // 开门出货：00 成功，卡货 01
            exist = (SLOT_JAMMED == slotState(group * 100 + (data[4] & 0xFF))) ? 1 : 0;
        }
        byte[] reply = { 0x02, 0x06, (byte) cmd, (byte) group, (byte) exist, 0, 0, (byte) (group + exist), 0x03, 0 };
        for (int i = 0; i < reply.length - 1; i++) {
            reply[reply.length - 1] ^= reply[i];
        }
        return reply;
    }

    private int slotState(int slotNo) {
        Integer state = slots.get(slotNo);
        return null == state ? SLOT_OK : state;
    }
}
