package com.tallanor.springboard.mdb;

import static org.junit.Assert.assertEquals;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.Recorder;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MDB note change through MdbControl, as its caller starts it, against the note recycler stand-in (one MDB init a process). */
@RunWith(RobolectricTestRunner.class)
public class MdbNoteChangeTest {
    @Test
    public void paysChangeInNotesThenCoins() {
        Recorder ui = new Recorder();
        MdbControl mdb = MdbControl.getInstance();
        // note change; no preset storage, no tube limits
        mdb.start(ui, 1, BigDecimal.ZERO, BigDecimal.ZERO, -1, -1);
        // the recycler's level, then the coin tubes
        assertEquals(2, ui.await(25, m -> true).arg2);
        assertEquals(2, ui.await(26, m -> true).arg2);

        SerialPortController.getInstance().insertNote("10.00");
        ui.await(28, m -> true);
        SerialPortController.getInstance().insertNote("20.00");
        ui.await(28, m -> true);

        // a payout comes 2 s (wall clock) after the last cash at the soonest
        Recorder.pump(Duration.ofSeconds(25));
        mdb.payOutCash("7.5");
        // 7.5 goes out as a 5 note (event 30), then 2.5 in coins (event 31).
        assertEquals("0|5|5", ui.await(30, m -> 0 == m.arg2).obj);
        assertEquals("0|2.5|2.5", ui.await(31, m -> 0 == m.arg2).obj);
        // 10 + 20 - 7.5 = 22.5 remains.
        assertEquals(0, new BigDecimal("22.5").compareTo(mdb.getChangeMoney()));

        // a note payout asked while a tube query is on the line goes out once the line is free
        Recorder.pump(Duration.ofSeconds(25));
        mdb.resetCoinCounter();
        mdb.payOutCash("5");
        assertEquals("0|5|5", ui.await(30, m -> 0 == m.arg2).obj);
        // after a payout in notes only, a card payment is taken
        mdb.setCashAmount(3, "2.00");
        ui.await(46, m -> true);
    }
}
