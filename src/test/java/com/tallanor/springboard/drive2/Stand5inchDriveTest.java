package com.tallanor.springboard.drive2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.Recorder;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.drive.VendProtoControl;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 5-inch payment board driven through VendProtoControl, with the spring board as MyApplication sets it. */
@RunWith(RobolectricTestRunner.class)
public class Stand5inchDriveTest {
    @Test
    public void takesCashShipsAndPaysOutTheRest() {
        Recorder ui = new Recorder();
        SerialPortController devices = SerialPortController.getInstance();
        TcnShareUseData.getInstance().setMdbBoardType(256);
        VendProtoControl vend = VendProtoControl.getInstance();
        vend.setUnlocked(true);
        vend.initialize("thj", null, null, null, "0", null, null, null, ui);

        devices.insertCoin("1.00");
        // the spring board's busy answers come as 180 too, with no amount
        assertEquals("1.00", ui.await(180, m -> m.obj != null).obj);
        devices.insertNote("5.00");
        assertEquals("5.00", ui.await(181, m -> true).obj);
        // The balance is the sum of both: 1.00 + 5.00 = 6.00.
        assertEquals("6.00", vend.getPayBalance());

        vend.shipSlot(5, "0", "A1", "2.50");
        Message shipped = ui.await(5215, m -> true);
        assertEquals(5, shipped.arg1);
        assertEquals(2, shipped.arg2);

        // the price leaves the balance, the rest is paid out
        vend.setPayBalanceMinus(4, "2.50", "A1");
        vend.payOutCashBalance();
        // 6.00 - 2.50 = 3.50 is what is paid out.
        assertEquals("3.50", ui.await(151, m -> true).obj);
        assertEquals("3.50|3.50|0", ui.await(150, m -> 1 == m.arg1).obj);
        // Compared as BigDecimal, so "0" and "0.00" both pass.
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(vend.getPayBalance())));

        devices.setSlotState(7, SerialPortController.SLOT_JAMMED);
        vend.shipSlot(7, "0", "A2", "1.00");
        Message failed = ui.await(5215, m -> true);
        assertEquals(7, failed.arg1);
        assertEquals(3, failed.arg2);

        // while the driver waits out a silent board, the next command does not wait with it
        devices.setSilent(true);
        vend.payOutCashBalance();
        Recorder.pump(Duration.ofMillis(500));
        long start = System.currentTimeMillis();
        vend.shipSlot(8, "0", "A3", "1.00");
        // shipSlot must return within 1 s of wall clock while the payout is still waiting on the
        // silent board.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
