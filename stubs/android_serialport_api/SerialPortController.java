/*
 * Stand-in for the kiosk's serial ports and the control boards behind them (a device: not rebuilt).
 * It replaces the vendor's android_serialport_api.SerialPortController with the members the
 * springboard drivers call, and answers their frames the way the boards do:
 *  - port 1, spring board (弹簧机, board type 5): host frame "A ~A C ~C D ~D", reply "A ST ER HS SUM";
 *  - port 2, locker board (格子机, board type 6): host frame "02 LEN CMD g addr … SUM 03 XOR",
 *    reply "02 06 CMD g EXIST 00 00 SUM 03 XOR".
 * Replies are posted to the port's handler (what 70/74, arg1 = length, arg2 = board type, obj = bytes).
 * Each slot keeps a state (ok, empty, jammed) so that select, ship and status queries get true answers;
 * a test may make a slot empty or jammed, open the door, or silence the boards.
 * The MDB and digital-display ports have no device behind them here: what is written there is dropped.
 */
package android_serialport_api;

import android.os.Handler;
import android.text.TextUtils;

import com.tallanor.springboard.control.TcnShareUseData;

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
    public void setHandlerMDB(Handler handler) { }
    public void setHandlerDgtDsp(Handler handler) { }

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
    public void writeDataImmediatelyMDB(byte[] data) { }
    public void writeDataDgtDsp(byte[] data) { }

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
