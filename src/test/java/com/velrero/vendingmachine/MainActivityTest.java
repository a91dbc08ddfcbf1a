/*
 * Checks the work MainActivity starts in the background against the server and the
 * SerialPortController board. Commands queued on the server are vended, and their results are
 * reported to CHANGE. The slot check queries slots in turn, then reports the freight or a faulty
 * slot. Music is downloaded to storage and played in a loop. The board and TcnVendIF are
 * singletons, so @After resets slots 11 to 15 and unregisters the listener before the next test.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import android_serialport_api.SerialPortController;
import com.google.gson.JsonObject;
import com.tallanor.springboard.control.TcnVendIF;
import com.velrero.vendingmachine.net.Api;
import com.velrero.vendingmachine.utils.CommonUtilsKt;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What MainActivity runs in the background: remote vend commands, the slot check, the background music. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANGE = "client/machine/index/change_commond";
    private static final String FREIGHT = "client/machine/index/freight";
    private static final String ERROR_LOG = "client/machine/index/error_log";

    private final KioskHost host = new KioskHost().loggedIn();
    private final SerialPortController board = SerialPortController.getInstance();
    /**
     * Copy-on-write, so appends from whichever thread delivers vend events don't clash with the
     * test reading the list.
     */
    private final List<Integer> queried = new CopyOnWriteArrayList<>();
    /**
     * Keeps lParam1 of every event with this ID, which these tests compare with slot numbers.
     */
    private final TcnVendIF.VendEventListener slotStatus = info -> {
        if (info.m_iEventID == 342) queried.add(info.m_lParam1);
    };

    @After
    public void stop() {
        TcnVendIF.getInstance().unregisterListener(slotStatus);
        for (int slot = 11; slot <= 15; slot++) board.setSlotState(slot, SerialPortController.SLOT_OK);
        host.stop();
    }

    /** "log_id:status" of each command result reported, oldest first. */
    private String commandResults() {
        // For example "c1:1,c2:1" for two commands that both succeeded.
        return host.server.calls(CHANGE).stream()
                .map(o -> o.get("log_id").getAsString() + ":" + o.get("status").getAsString())
                .collect(Collectors.joining(","));
    }

    @Test
    public void remoteCommandsAreShippedAndReported() {
        host.launch().awaitTop(MainActivity.class);
        // queueCommand takes a slot and returns the log id the machine must report back.
        String first = host.server.queueCommand("12");
        String second = host.server.queueCommand("11");
        host.pumpUntil(() -> host.server.calls(CHANGE).size() == 2);
        // Both succeed (status 1) and are reported in the order they were queued.
        assertEquals(first + ":1," + second + ":1", commandResults());
    }

    @Test
    public void commandsOnAJammedOrEmptySlotReportFailure() {
        board.setSlotState(13, SerialPortController.SLOT_JAMMED);
        board.setSlotState(14, SerialPortController.SLOT_EMPTY);
        host.launch().awaitTop(MainActivity.class);
        String jammed = host.server.queueCommand("13");
        String empty = host.server.queueCommand("14");
        host.pumpUntil(() -> host.server.calls(CHANGE).size() == 2);
        // Both a jammed slot and an empty one report status 2.
        assertEquals(jammed + ":2," + empty + ":2", commandResults());
    }

    @Test
    public void slotsAreCheckedInTurnAndTheFreightReported() {
        TcnVendIF.getInstance().registerListener(slotStatus);
        host.launch().awaitTop(MainActivity.class);
        // After the freight is reported, twenty more seconds pass without any further slot query.
        host.pumpUntil(() -> !host.server.calls(FREIGHT).isEmpty());
        host.pump(20000);
        // Every slot, 11 to 16, is queried in order, and freight_way is 1 with no error logged.
        assertEquals(List.of(11, 12, 13, 14, 15, 16), queried);
        assertEquals(1, host.server.calls(FREIGHT).size());
        assertEquals(1, host.server.calls(FREIGHT).get(0).get("freight_way").getAsInt());
        assertTrue(host.server.calls(ERROR_LOG).isEmpty());
    }

    @Test
    public void aFaultySlotIsUploadedAndEndsTheCheck() {
        // Slot 13 is empty, so the check stops there: slots 11 to 13 are queried, freight_way is
        // 0, and one error names slot 13.
        board.setSlotState(13, SerialPortController.SLOT_EMPTY);
        TcnVendIF.getInstance().registerListener(slotStatus);
        host.launch().awaitTop(MainActivity.class);
        host.pumpUntil(() -> !host.server.calls(FREIGHT).isEmpty());
        host.pump(20000);
        assertEquals(List.of(11, 12, 13), queried);
        List<JsonObject> freight = host.server.calls(FREIGHT);
        assertEquals(1, freight.size());
        assertEquals(0, freight.get(0).get("freight_way").getAsInt());
        List<JsonObject> errors = host.server.calls(ERROR_LOG);
        assertEquals(1, errors.size());
        assertEquals(13, errors.get(0).get("huodao").getAsInt());
        assertTrue(errors.get(0).get("err_code").getAsString().startsWith("故障"));
    }

    @Test
    public void aServerOutageStopsNeitherTheSlotCheckNorTheReport() {
        // Nothing listens on port 1 of the loopback address, so each request to it fails at once.
        String live = Api.baseUrl, down = "http://127.0.0.1:1/";
        TcnVendIF.getInstance().registerListener(slotStatus);
        Api.baseUrl = down; // the slot list fails
        host.launch().awaitTop(MainActivity.class);
        host.pump(5000);
        Api.baseUrl = live;
        // Once the server is back, the check goes on and queries the first five slots.
        host.pumpUntil(() -> queried.size() == 5);
        Api.baseUrl = down; // the freight upload and the 5-minute report fail
        // The sixth slot is still queried while its freight upload and the report fail.
        host.pump(200_000);
        assertEquals(6, queried.size());
        Api.baseUrl = live;
        host.pump(200_000);
        host.pumpUntil(() -> !host.server.calls("client/machine/index/report").isEmpty());
        // Only the hourly check can upload the freight that failed earlier, so the looper is run
        // an hour ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1)); // the hourly slot check
        host.pumpUntil(() -> !host.server.calls(FREIGHT).isEmpty());
    }

    @Test
    public void musicIsDownloadedAndPlayedInALoop() throws Exception {
        // a kiosk with its storage mounted and the permissions granted by its owner
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_PRECISE_PHONE_STATE",
                Manifest.permission.READ_PHONE_STATE);
        // Every song lasts 500 ms and takes 10 ms to prepare, so the player moves through the list
        // quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 10));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // left from before: a song no longer listed, and a file that is no song
        File video = new File(Environment.getExternalStorageDirectory(), "video");
        assertTrue(video.mkdirs());
        assertTrue(new File(video, "old.mp3").createNewFile());
        assertTrue(new File(video, "notes.txt").createNewFile());

        host.launch().awaitTop(MainActivity.class);
        // Downloaded songs are named by the md5 of their URL plus ".mp3".
        File one = new File(video, CommonUtilsKt.md5(host.server.baseUrl() + "media/music1.mp3") + ".mp3");
        File two = new File(video, CommonUtilsKt.md5(host.server.baseUrl() + "media/music2.mp3") + ".mp3");
        host.pumpUntil(() -> one.length() > 0 && two.length() > 0);
        // The unlisted old.mp3 is gone while notes.txt, which is no song, is left.
        assertEquals(Set.of(one.getName(), two.getName(), "notes.txt"), Set.of(video.list()));

        List<DataSource> played = new ArrayList<>();
        // Records each new data source the first player starts, until four have played in turn.
        host.pumpUntil(() -> {
            ShadowMediaPlayer player = players.get(0);
            DataSource source = player.getDataSource();
            if (player.getState() == ShadowMediaPlayer.State.STARTED
                    && (played.isEmpty() || !played.get(played.size() - 1).equals(source))) {
                played.add(source);
            }
            return played.size() == 4;
        });
        played.remove(0); // may be the song playing when the list came
        assertEquals(Set.of(DataSource.toDataSource(one.getPath()), DataSource.toDataSource(two.getPath())),
                Set.copyOf(played.subList(0, 2)));
        // After the dropped first entry the order is a, b, a: the two songs alternate in a loop.
        assertEquals(played.get(0), played.get(2));
        assertNotEquals(played.get(1), played.get(2));
        assertFalse(new File(video, "old.mp3").exists());
    }
}
