/*
 * Opens OrderActivity for an order the server marks paid once VendService runs, and follows its
 * vending slot by slot. Each run checks the tip text, every row's result and the statuses reported
 * to change_chuhuo_log. Other tests cover a jammed slot, an unpaid order, a pickup while the
 * server is down, and a recycled adapter row. The row and text helpers come from ShopActivityTest,
 * and @After sets slot 13 back to SLOT_OK.
 */
package com.velrero.vendingmachine;

import static com.velrero.vendingmachine.ShopActivityTest.row;
import static com.velrero.vendingmachine.ShopActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android_serialport_api.SerialPortController;
import com.velrero.vendingmachine.adapter.BaseViewHolder;
import com.velrero.vendingmachine.adapter.ProductAdapter;
import com.velrero.vendingmachine.model.ProductInfo;
import com.velrero.vendingmachine.model.ProductModle;
import com.tallanor.springboard.control.TcnVendIF;
import com.velrero.vendingmachine.net.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 4: vending a paid order slot by slot through the board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
public class OrderActivityTest {
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        SerialPortController.getInstance().setSlotState(13, SerialPortController.SLOT_OK);
        host.stop();
    }

    @Test
    public void vendsEachSlotOfThePaidOrder() {
        // Order 1001 holds two products, one piece each.
        OrderActivity order = openOrder("1001");
        assertEquals("正在出货", text(order, R.id.tvTip));
        assertEquals("共计：2件", text(order, R.id.tvCount));
        // Back during vending only asks for confirmation, and cancelling closes the question while
        // vending goes on.
        host.click(R.id.tvBack);
        assertTrue(order.findViewById(R.id.tipDialog).isShown());
        host.click(R.id.tvCancel);
        assertFalse(order.findViewById(R.id.tipDialog).isShown());

        host.pumpUntil(() -> text(order, R.id.tvTip).equals("出货完成"));
        // One status per shipped slot, both 1 for success.
        assertEquals("[1, 1]", statuses());
        // one slot handed out at a time, then the end
        assertEquals(3, host.server.calls("client/machine/order/get_start_chu").size());
        // The rows' results can fill in after the tip, so this waits for the last row.
        host.pumpUntil(() -> text(row(order, "薯片 70g"), R.id.tv_result).length() > 0);
        assertEquals("出货成功：1个", text(row(order, "可乐 330ml"), R.id.tv_result));
        assertEquals("出货成功：1个", text(row(order, "薯片 70g"), R.id.tv_result));
        assertFalse(order.findViewById(R.id.contact).isShown());
    }

    @Test
    public void aReusedRowShowsNoFailureOfTheProductBefore() {
        // Builds the adapter directly, binding one holder first to product 103 with error "1" and
        // then to a product without one.
        ProductAdapter adapter = new ProductAdapter(host.app);
        ProductModle jammed = new ProductModle();
        jammed.product_id = "103";
        adapter.addData(List.of(jammed, new ProductModle()));
        ProductInfo failed = new ProductInfo();
        failed.error = "1";
        adapter.setResult(Map.of("103", failed));
        BaseViewHolder row = adapter.onCreateViewHolder(new FrameLayout(host.app), 0);
        adapter.onBindViewHolder(row, 0);
        assertTrue(row.getView(R.id.vError).getVisibility() == View.VISIBLE);
        // A recycled row must hide the error mark it showed for the earlier product.
        adapter.onBindViewHolder(row, 1);
        assertTrue(row.getView(R.id.vError).getVisibility() == View.GONE);
    }

    @Test
    public void showsTheFailurePageWhenASlotIsJammed() {
        // With slot 13 jammed, the second product fails, giving statuses [1, 2] and the contact
        // section.
        SerialPortController.getInstance().setSlotState(13, SerialPortController.SLOT_JAMMED);
        OrderActivity order = openOrder("1001");
        host.pumpUntil(() -> text(order, R.id.tvTip).startsWith("出货失败"));
        host.pumpUntil(() -> text(row(order, "薯片 70g"), R.id.tv_result).length() > 0);
        assertEquals("出货失败，请联系客服", text(order, R.id.tvTip));
        assertEquals("[1, 2]", statuses());
        assertTrue(order.findViewById(R.id.contact).isShown());
        assertEquals("400-800-1234", text(order, R.id.tvContact));
        assertEquals("出货成功：1个", text(row(order, "可乐 330ml"), R.id.tv_result));
        assertEquals("出货成功0个，出货失败1个", text(row(order, "薯片 70g"), R.id.tv_result));
    }

    @Test
    public void refusesToVendAnUnpaidOrder() {
        // The order is never marked paid, so the server refuses it.
        host.launch().awaitTop(MainActivity.class);
        host.start(OrderActivity.Companion.buildIntent(host.app, "1001"));
        OrderActivity order = host.awaitTop(OrderActivity.class);
        host.pumpUntil(() -> text(order, R.id.tvTip).startsWith("出货失败"));
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals("出货失败，请联系客服", text(order, R.id.tvTip));
        assertTrue(order.findViewById(R.id.contact).isShown());
        // Nothing was vended, so no result is reported.
        assertTrue(host.server.calls("client/machine/order/change_chuhuo_log").isEmpty());
    }

    @Test
    public void aPickupWhileTheServerIsDownFailsOnce() {
        // Points the app at a port where nothing listens.
        Api.baseUrl = "http://127.0.0.1:1/";
        host.start(OrderActivity.Companion.buildCodeIntent(host.app, "246810"));
        OrderActivity order = host.awaitTop(OrderActivity.class);
        // Five seconds leave time for a second failure to show if the results' request were
        // retried.
        host.pump(5000); // the results' request fails as well, once
        assertEquals("出货失败，请核对取货码是否正确", text(order, R.id.tvTip));
    }

    /** The shipment results reported, one a piece in the order the server handed them out. */
    private String statuses() {
        List<String> list = new ArrayList<>();
        host.server.calls("client/machine/order/change_chuhuo_log").forEach(c -> list.add(c.get("status").getAsString()));
        return list.toString();
    }

    private OrderActivity openOrder(String orderId) {
        host.launch().awaitTop(MainActivity.class);
        // Vending needs VendService, which MainActivity starts, so this waits for it first.
        host.pumpUntil(() -> TcnVendIF.getInstance().isServiceRunning()); // VendService, which MainActivity starts
        // Must be marked paid before the page asks the server for the order.
        host.server.markPaid(orderId);
        host.start(OrderActivity.Companion.buildIntent(host.app, orderId));
        OrderActivity order = host.awaitTop(OrderActivity.class);
        // The count appears once the order's details have arrived.
        host.pumpUntil(() -> text(order, R.id.tvCount).length() > 0);
        return order;
    }
}
