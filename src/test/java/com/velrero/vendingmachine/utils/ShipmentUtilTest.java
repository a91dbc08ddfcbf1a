package com.velrero.vendingmachine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android_serialport_api.SerialPortController;
import com.google.gson.JsonObject;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.velrero.vendingmachine.model.LogData;
import com.velrero.vendingmachine.net.Api;
import controller.VendService;
import kioskserver.KioskServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ShipmentUtil on the board events of TcnVendIF (VendService, board stand-in) and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentUtilTest {
    private final KioskServer server = KioskServer.start(0);

    @After
    public void stop() {
        ShipmentUtil.INSTANCE.unregister();
        server.stop();
    }

    @Test
    public void handlesBoardEvents() {
        // the settings LoginActivity gives (MyApplication sets the first board)
        Api.baseUrl = server.baseUrl();
        Api.shopId = "7";
        Api.machineId = "31";
        TcnShareUseData data = TcnShareUseData.getInstance();
        data.setSerPortGroupMapSecond("1");
        data.setBoardSerPortSecond("/dev/ttyS2");
        Robolectric.buildService(VendService.class).create();
        ShipmentUtil.INSTANCE.register();

        List<Boolean> shipped = new ArrayList<>();
        ShipmentUtil.INSTANCE.setShipmentResultListener((log, ok) -> {
            shipped.add(ok && "L1".equals(log.log_id));
            return Unit.INSTANCE;
        });
        LogData.LogBean log = new LogData.LogBean();
        log.log_id = "L1";
        log.huodao = "5";
        ShipmentUtil.INSTANCE.requestShipment(log);
        pumpUntil(() -> !shipped.isEmpty());
        assertTrue(shipped.get(0));

        String logId = server.queueCommand("12");
        pumpUntil(() -> !server.calls("client/machine/index/change_commond").isEmpty());
        JsonObject result = server.calls("client/machine/index/change_commond").get(0);
        assertEquals(logId, result.get("log_id").getAsString());
        assertEquals("1", result.get("status").getAsString());

        SerialPortController.getInstance().setSlotState(6, SerialPortController.SLOT_EMPTY);
        TcnVendIF.getInstance().reqQuerySlotStatus(6);
        pumpUntil(() -> !server.calls("client/machine/index/error_log").isEmpty());
        assertEquals(6, server.calls("client/machine/index/error_log").get(0).get("huodao").getAsInt());
    }

    private static void pumpUntil(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(Duration.ofMillis(5).toNanos());
        }
        assertTrue(done.getAsBoolean());
    }
}
