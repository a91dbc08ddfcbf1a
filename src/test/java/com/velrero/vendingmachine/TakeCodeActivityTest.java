/*
 * Checks pickup by code end to end: TakeCodeActivity takes a code on its keypad, OrderActivity
 * vends the paid order through the board, and RecorderActivity shows the last order with each
 * product's shipment result. The host's server decides which orders are paid. One test jams the
 * board's slot 13 to get a failed shipment. ShipmentUtil, TcnVendIF and SerialPortController are
 * singletons that live across tests, so stop resets them before the host goes. Rows are compared
 * as the visible texts of each list item, joined by spaces.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import android_serialport_api.SerialPortController;
import com.google.gson.JsonObject;
import com.tallanor.springboard.control.TcnVendIF;
import com.velrero.vendingmachine.utils.ShipmentUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Pickup by code: the vend of the order through the board, and the last order with its shipment results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi") // the kiosk's portrait screen
public class TakeCodeActivityTest {
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        // Slot 13 is set back to OK because a jam set in one test would otherwise carry into the
        // next through the shared controller.
        ShipmentUtil.INSTANCE.unregister();
        TcnVendIF.getInstance().deInit();
        SerialPortController.getInstance().setSlotState(13, SerialPortController.SLOT_OK);
        host.stop();
    }

    @Test
    public void aPaidOrderIsVendedByItsPickupCode() {
        host.server.markPaid("1001");
        openTakeCode();
        host.click(R.id.tvTake);
        assertEquals("请输入取件码", ShadowToast.getTextOfLatestToast());
        type("13579");
        // tv_delete removes only the last digit: 13579 becomes 1357.
        host.click(R.id.tv_delete);
        assertEquals("1357", text(R.id.etCode));
        host.click(R.id.tvTake);
        host.pumpUntil(() -> "取货码不存在".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code keeps the pickup screen open rather than going on to an order.
        assertTrue(host.top() instanceof TakeCodeActivity);
        host.click(R.id.tv_reset);
        assertEquals("", text(R.id.etCode));

        // This code belongs to order 1001, as the shipment logs below show.
        type("246810");
        host.click(R.id.tvTake);
        host.awaitTop(OrderActivity.class);
        host.pumpUntil(() -> text(R.id.tvTip).equals("出货完成"));
        // Rows fill in as each slot reports, so the test waits for the second row's result before
        // comparing the whole list.
        host.pumpUntil(() -> rows().size() == 2 && rows().get(1).endsWith("出货成功：1个"));
        assertEquals(List.of("可乐 330ml ¥3.50 ¥4.00 1 11号 出货成功：1个", "薯片 70g ¥6.50 ¥7.50 1 13号 出货成功：1个"), rows());
        assertEquals("共计：2件", text(R.id.tvCount));
        List<JsonObject> shipped = host.server.calls("client/machine/order/change_chuhuo_log");
        assertEquals(2, shipped.size());
        for (JsonObject log : shipped) {
            assertEquals("1001", log.get("order_id").getAsString());
            // One log per product, each with status 1.
            assertEquals("1", log.get("status").getAsString());
        }
    }

    @Test
    public void theLastOrderShowsItsProductsAndTheirShipmentResults() {
        host.server.markPaid("1001");
        // The chips ship from slot 13, so jamming it fails only that product while the cola from
        // slot 11 still ships.
        SerialPortController.getInstance().setSlotState(13, SerialPortController.SLOT_JAMMED);
        openTakeCode();
        type("246810");
        host.click(R.id.tvTake);
        host.awaitTop(OrderActivity.class);
        host.pumpUntil(() -> text(R.id.tvTip).equals("出货失败，请联系客服"));

        host.start(new Intent(host.app, TakeCodeActivity.class));
        host.pumpUntil(() -> host.top().findViewById(R.id.tvRecorder).isShown());
        host.click(R.id.tvRecorder);
        host.awaitTop(RecorderActivity.class);
        host.pumpUntil(() -> rows().size() == 2 && rows().get(1).contains("失败"));
        assertEquals(List.of("可乐 330ml ¥3.50 ¥4.00 1 11号 出货成功：1个",
                "薯片 70g ¥6.50 ¥7.50 1 13号 出货成功0个，出货失败1个"), rows());
        assertEquals("共计：2件", text(R.id.tvCount));
        // The pickup time comes from the clock, so only its label and the start of the year are
        // checked.
        assertTrue(text(R.id.tvTakeTime).startsWith("取货时间：20"));

        // opened without an order it says so and closes
        host.start(new Intent(host.app, RecorderActivity.class));
        assertEquals("出现未知错误，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top().isFinishing());
    }

    @Test
    public void anUnpaidOrdersCodeVendsNothing() {
        openTakeCode();
        type("246810");
        host.click(R.id.tvTake);
        host.awaitTop(OrderActivity.class);
        host.pumpUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("出货失败，请联系客服", text(R.id.tvTip));
        assertTrue(host.server.calls("client/machine/order/change_chuhuo_log").isEmpty());
    }

    /** Logged in, as the kiosk runs: MainActivity has started VendService and the board listener. */
    private void openTakeCode() {
        host.launch().awaitTop(MainActivity.class);
        host.pump(30_000); // the board's start-up slot scan is over (the board is busy till then)
        host.start(new Intent(host.app, TakeCodeActivity.class));
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // Each key is looked up by resource name, tv_ followed by the digit, so typing 246810
            // clicks tv_2, tv_4 and so on.
            host.click(host.app.getResources().getIdentifier("tv_" + key, "id", host.app.getPackageName()));
        }
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The shown texts of each row of rvList. */
    private List<String> rows() {
        RecyclerView list = host.top().findViewById(R.id.rvList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // trim drops the space placed before the first text.
            rows.add(texts(list.getChildAt(i), new StringBuilder()).toString().trim());
        }
        return rows;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Hidden TextViews are skipped so a row reads as it does on screen; texts are appended
        // depth first, each after one space.
        if (view instanceof TextView && view.isShown()) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
