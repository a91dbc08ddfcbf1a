package com.tallanor.springboard.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Message;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.Recorder;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MDB cash through MdbControl, as its caller starts it, against the coin acceptor and note validator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MdbControlTest {
    @Test
    public void takesCashAndPaysOutChange() {
        Recorder ui = new Recorder();
        MdbControl mdb = MdbControl.getInstance();
        // coin change; no preset storage, no tube limits
        mdb.start(ui, 0, BigDecimal.ZERO, BigDecimal.ZERO, -1, -1);
        // the set-up cycle: coin acceptor, note validator (10 s later), then the coin tubes
        Recorder.pumpUntil(mdb::isCoinReady);
        // The note validator comes up 10 s after the coin acceptor, so it is not ready yet.
        assertFalse(mdb.isPaperReady());
        assertEquals(2, ui.await(26, m -> true).arg2);

        SerialPortController.getInstance().insertCoin("1.00");
        // Amounts come back as "1.0" and "5.0", not as inserted ("1.00", "5.00").
        assertEquals("1.0", ui.await(29, m -> true).obj);
        SerialPortController.getInstance().insertNote("5.00");
        assertEquals("5.0", ui.await(28, m -> true).obj);
        // 1 + 5 = 6 is now held as change money.
        assertEquals(0, new BigDecimal("6").compareTo(mdb.getChangeMoney()));

        // a payout comes 2 s (wall clock) after the last cash at the soonest
        Recorder.pump(Duration.ofSeconds(25));
        mdb.payOutCash("1.5");
        Message paid = ui.await(31, m -> 0 == m.arg2);
        assertEquals(-1, paid.arg1);
        assertEquals("0|1.5|1.5", paid.obj);
        // 6 - 1.5 = 4.5 is left.
        assertEquals(0, new BigDecimal("4.5").compareTo(mdb.getChangeMoney()));

        mdb.payOutCash("5");
        // Asking 5 with only 4.5 held brings event 42, carrying the 4.5 held.
        assertEquals(0, new BigDecimal("4.5").compareTo(new BigDecimal((String) ui.await(42, m -> true).obj)));

        // the card reader declines the card: the payment fails
        mdb.setCashAmount(3, "2.00");
        ui.await(46, m -> true);
        SerialPortController.getInstance().declineCard();
        // A declined card ends on event 48 with arg1 -1.
        assertEquals(-1, ui.await(48, m -> true).arg1);
    }
}
