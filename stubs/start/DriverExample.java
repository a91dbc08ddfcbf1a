/*
 * An example caller of three modules of the driver layer that the app itself never calls: MDB cash and card
 * (MdbControl), the 5-inch payment board (through VendProtoControl) and the price display (DigitalControl).
 * It runs under Robolectric, the app's host here, and the serial-port stand-in plays the devices: it puts in the
 * coins, notes and card payments and answers each frame. It prints what each module reports to its handler
 * (what, arg1, arg2, obj) and what the display shows. Not part of the test run.
 * Run: mvn -q test-compile exec:exec -Dstart.class=start.DriverExample
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.control.Coil_info;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.digital.DigitalControl;
import com.tallanor.springboard.drive.VendProtoControl;
import com.tallanor.springboard.mdb.MdbControl;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DriverExample.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final SerialPortController devices = SerialPortController.getInstance();

    @Test
    public void run() {
        System.out.println("== MDB cash and card: 25/26 tubes, 29 coin, 28 note, 31 coin change, 42 refused, 46/48 card");
        MdbControl mdb = MdbControl.getInstance();
        mdb.start(printer("MDB"), 0, BigDecimal.ZERO, BigDecimal.ZERO, -1, -1);
        pump(45);
        devices.insertCoin("1.00");
        devices.insertNote("5.00");
        // a payout comes 2 s (wall clock) after the last cash at the soonest
        pump(25);
        System.out.println("balance " + mdb.getChangeMoney());
        mdb.payOutCash("1.5");
        pump(2);
        System.out.println("balance " + mdb.getChangeMoney());
        mdb.payOutCash("10");
        mdb.setCashAmount(3, "2.00");
        pump(1);
        devices.payByCard();
        pump(1);

        System.out.println("== 5-inch payment board: 180/181 cash, 5215 ship, 150/151 payout, 185-188 card");
        TcnShareUseData.getInstance().setMdbBoardType(256);
        VendProtoControl vend = VendProtoControl.getInstance();
        vend.setUnlocked(true);
        // the spring board on the first port ships the slot too; only the 5-inch board's reports are printed
        vend.initialize("thj", null, null, null, "0", null, null, null, printer("5-inch", 180, 181, 5215, 150, 151, 185, 186, 187, 188));
        devices.insertCoin("1.00");
        devices.insertNote("5.00");
        pump(1);
        System.out.println("balance " + vend.getPayBalance());
        vend.shipSlot(5, "0", "A1", "2.50");
        pump(10);
        // the price of what was shipped leaves the balance; the rest is paid out
        vend.setPayBalanceMinus(4, "2.50", "A1");
        vend.payOutCashBalance();
        pump(6);
        System.out.println("balance " + vend.getPayBalance());
        vend.reqCardPay(6, "1.20");
        pump(1);
        devices.payByCard();
        pump(1);

        System.out.println("== price display");
        DigitalControl display = DigitalControl.getInstance();
        display.restartThread();
        pump(2);
        display.showPrice(5, "2.50");
        pump(1);
        display.updateCoilInfos(Arrays.asList(new Coil_info(6, "1.2"), new Coil_info(7, "3")), null);
        pump(1);
        for (int slot = 5; slot <= 7; slot++) {
            System.out.println("slot " + slot + " shows " + devices.getDisplayText(slot));
        }
    }

    private static Handler printer(String module, Integer... only) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (only.length == 0 || Arrays.asList(only).contains(msg.what)) {
                    String obj = String.valueOf(msg.obj);
                    System.out.println(module + ": " + msg.what + " " + msg.arg1 + " " + msg.arg2 + " " + obj.substring(0, Math.min(obj.length(), 60)));
                }
            }
        };
    }

    /** Runs the main looper for these seconds of the app's time, 100 ms to 10 ms of real time. */
    private static void pump(int seconds) {
        for (int t = 0; t < seconds * 10; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
