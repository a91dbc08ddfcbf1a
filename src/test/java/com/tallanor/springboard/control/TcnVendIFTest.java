/*
 * Starts VendService under Robolectric with a second port group configured, then checks the events
 * that TcnVendIF gives a listener. It covers selecting, shipping and querying slots on both ports,
 * and a door change. It also covers jammed, empty, unknown and unanswered slots, and adding a
 * board group after start-up. Each check waits for one event id and removes it, so every expected
 * event has to arrive anew.
 */
package com.tallanor.springboard.control;

import static com.tallanor.springboard.Recorder.pump;
import static com.tallanor.springboard.Recorder.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android_serialport_api.SerialPortController;
import com.tallanor.springboard.drive.GroupManager;
import controller.VendService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vending board driven through TcnVendIF as VendService starts it, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TcnVendIFTest {
    /**
     * Filled by the listener as events arrive; await takes matches out of it.
     */
    private final List<VendEventInfo> events = new ArrayList<>();
    private final TcnVendIF.VendEventListener listener = events::add;

    /**
     * The port settings are written before the service is created, so it starts with them; the
     * listener is added afterwards.
     */
    @Before
    public void startService() {
        // MyApplication sets the first board; LoginActivity and MainActivity give the rest
        TcnShareUseData data = TcnShareUseData.getInstance();
        data.setSerPortGroupMapSecond("1");
        data.setBoardSerPortSecond("/dev/ttyS2");
        data.setDropSensorCheck(true);
        data.setShipFailCountLock(9);
        Robolectric.buildService(VendService.class).create();
        TcnVendIF.getInstance().registerListener(listener);
    }

    @Test
    public void drivesTheBoards() {
        // the start-up slot scan, then the door polling from 30 s on
        pump(Duration.ofSeconds(35));
        // Parameter 0 here while the door is closed; after setDoorOpen(true) the same event id
        // comes with 1.
        assertEquals(0, await(371).m_lParam1);

        TcnVendIF.getInstance().reqSelectSlotNo(5);
        // A normal selection and ship of slot 5 give events 19, 15 and 16, each naming the slot,
        // and then the status text "正常".
        assertEquals(5, await(19).m_lParam1);
        TcnVendIF.getInstance().reqShip(5, "16", "0.1", "A1");
        assertEquals(5, await(15).m_lParam1);
        assertEquals(5, await(16).m_lParam1);
        TcnVendIF.getInstance().reqQuerySlotStatus(5);
        assertEquals("正常", await(342).m_lParam4);
        // a slot of the locker board on the second port
        TcnVendIF.getInstance().reqSelectSlotNo(105);
        // Slot 105 lies on the second port's board; its ship is checked through event 16 only.
        assertEquals(105, await(19).m_lParam1);
        TcnVendIF.getInstance().reqShip(105, "16", "0.1", "A4");
        assertEquals(105, await(16).m_lParam1);

        SerialPortController board = SerialPortController.getInstance();
        board.setSlotState(7, SerialPortController.SLOT_JAMMED);
        TcnVendIF.getInstance().reqShip(7, "16", "0.1", "A2");
        // A jammed slot ends its ship with event 17 rather than 16, on either port.
        assertEquals(7, await(17).m_lParam1);
        board.setSlotState(106, SerialPortController.SLOT_JAMMED);
        TcnVendIF.getInstance().reqShip(106, "16", "0.1", "A5");
        assertEquals(106, await(17).m_lParam1);

        board.setSlotState(6, SerialPortController.SLOT_EMPTY);
        TcnVendIF.getInstance().reqSelectSlotNo(6);
        // An empty slot answers the selection with 337 rather than 19, and its status text differs
        // from "正常".
        assertEquals(6, await(337).m_lParam1);
        TcnVendIF.getInstance().reqQuerySlotStatus(6);
        VendEventInfo status = await(342);
        assertEquals(6, status.m_lParam1);
        assertNotEquals("正常", status.m_lParam4);
        TcnVendIF.getInstance().reqSelectSlotNo(250);
        // Slot 250 answers the selection with event 20.
        assertEquals(250, await(20).m_lParam1);

        board.setDoorOpen(true);
        assertEquals(1, await(371).m_lParam1);

        board.setSilent(true);
        TcnVendIF.getInstance().reqSelectSlotNo(8);
        // With the board silent, selection gives 337 and the ship ends with 17.
        assertEquals(8, await(337).m_lParam1);
        TcnVendIF.getInstance().reqShip(8, "16", "0.1", "A3");
        assertEquals(8, await(17).m_lParam1);

        // a board group found after start-up takes the next id
        GroupManager.getInstance().addGroup(2, 6, Arrays.asList(2));
        assertEquals(2, GroupManager.getInstance().findGroupById(2).getBoardGrpNo());
    }

    /**
     * Runs the looper until an event with this id appears, for at most 200 s of looper time, and
     * fails the test otherwise.
     */
    private VendEventInfo await(int eventId) {
        VendEventInfo[] found = new VendEventInfo[1];
        pumpUntil(() -> {
            for (VendEventInfo info : events) {
                if (info.m_iEventID == eventId) {
                    // Removing while iterating is allowed because the loop returns at once.
                    events.remove(info);
                    found[0] = info;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
