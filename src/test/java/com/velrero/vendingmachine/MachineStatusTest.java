package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;

import android_serialport_api.SerialPortController;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The machine's state MainActivity reports: the door as the driver polls it, and the machine report.
 * One test only: the driver starts polling the door once a JVM (30 s after VendService starts).
 */
@RunWith(RobolectricTestRunner.class)
public class MachineStatusTest {
    private static final String DOOR = "client/machine/index/door";
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        // The controller is one per JVM; the door is closed again so later tests start with it
        // shut.
        SerialPortController.getInstance().setDoorOpen(false);
        host.stop();
    }

    @Test
    public void doorChangesAndTheMachineReportAreSent() throws Exception {
        MainActivity main = host.launch().awaitTop(MainActivity.class);
        host.pumpUntil(() -> !host.server.calls(DOOR).isEmpty());
        // The first door report is the closed door, status 0.
        assertEquals(0, host.server.calls(DOOR).get(0).get("status").getAsInt());
        SerialPortController.getInstance().setDoorOpen(true);
        // Opening the door brings exactly one more report, status 1.
        host.pumpUntil(() -> host.server.calls(DOOR).size() == 2);
        assertEquals(1, host.server.calls(DOOR).get(1).get("status").getAsInt());

        // every 5 minutes
        host.pumpUntil(() -> !host.server.calls("client/machine/index/report").isEmpty());
        JsonObject report = host.server.calls("client/machine/index/report").get(0);
        // The door is still open, so the report carries door 1.
        assertEquals(1, report.get("door").getAsInt());
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName,
                report.get("version").getAsString());
        assertEquals("31", report.get("machine_id").getAsString());
    }
}
