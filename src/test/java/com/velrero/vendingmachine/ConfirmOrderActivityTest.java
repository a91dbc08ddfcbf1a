/*
 * Drives the shop, confirm-order and order screens against KioskHost's server, with native
 * graphics so the QR bitmap can be decoded. The first test fills the cart and checks the totals
 * and lines. It then creates the order and reads the QR payload for WeChat and for Alipay. It also
 * checks that status polling continues while the order is unpaid, and that marking it paid opens
 * OrderActivity with the order id. The second test lets a remote command take stock first, so the
 * order is refused with the server's message, no payment starts and the cart survives.
 */
package com.velrero.vendingmachine;

import static com.velrero.vendingmachine.ShopActivityTest.find;
import static com.velrero.vendingmachine.ShopActivityTest.openShop;
import static com.velrero.vendingmachine.ShopActivityTest.row;
import static com.velrero.vendingmachine.ShopActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tallanor.springboard.control.TcnVendIF;
import com.velrero.vendingmachine.utils.SaveCommodityUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 3: confirming the cart, creating the order and paying it by QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
public class ConfirmOrderActivityTest {
    /**
     * A new logged-in host for each test, stopped after it.
     */
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void createsTheOrderAndOpensItOncePaid() {
        ShopActivity shop = openShop(host);
        row(shop, "可乐 330ml").findViewById(R.id.v_add).performClick();
        row(shop, "可乐 330ml").findViewById(R.id.v_add).performClick();
        row(shop, "矿泉水 550ml").findViewById(R.id.v_add).performClick();
        // The same 600 ms gap that press uses, here before the first click on tvRight.
        host.pump(600);
        host.click(R.id.tvRight);
        ConfirmOrderActivity confirm = host.awaitTop(ConfirmOrderActivity.class);
        View bottom = confirm.findViewById(R.id.bottom);
        View payment = confirm.findViewById(R.id.payment);
        // The cola line shows ¥8.00 for two, so the water costs 10.00 − 8.00 = ¥2.00.
        host.pumpUntil(() -> text(bottom, R.id.tvPrice).equals("¥10.00"));
        RecyclerView lines = confirm.findViewById(R.id.rvList);
        assertEquals("2", text(row(lines, "可乐 330ml"), R.id.tv_number));
        assertEquals("¥8.00", text(row(lines, "可乐 330ml"), R.id.tv_product_price));
        assertEquals("1", text(row(lines, "矿泉水 550ml"), R.id.tv_number));
        // The payment panel stays hidden until the order is created.
        assertFalse(payment.isShown());

        press(R.id.tvRight);
        ImageView qr = confirm.findViewById(R.id.ivQrCode);
        host.pumpUntil(() -> qr.getDrawable() != null && text(payment, R.id.tvPrice).equals("¥10.00"));
        List<JsonObject> created = host.server.calls("client/machine/order/create");
        // The last field before each & is the quantity: 2 colas, then 1 water.
        assertEquals("101:0:2&,102:0:1&", created.get(0).get("products").getAsString());
        // The order id comes from the qr_pay call and has to appear in the QR text together with
        // the 10.00 total.
        String orderId = host.server.calls("client/machine/order/qr_pay").get(0).get("order_id").getAsString();
        assertTrue(decode(qr).contains("/pay/wxpay?order_id=" + orderId + "&amount=10.00"));

        press(R.id.vAli);
        // Switching to Alipay redraws the QR with the same order id and moves the selection.
        host.pumpUntil(() -> decode(qr).contains("/pay/alipay?order_id=" + orderId));
        assertTrue(confirm.findViewById(R.id.vAli).isSelected());
        assertFalse(confirm.findViewById(R.id.vWeChat).isSelected());

        // not paid yet: it keeps asking and stays on the QR code
        int asked = host.server.calls("client/machine/order/get_pay_status").size();
        host.pumpUntil(() -> host.server.calls("client/machine/order/get_pay_status").size() >= asked + 3);
        assertSame(confirm, host.top());
        assertTrue(payment.isShown());

        // Once the server reports payment, OrderActivity opens with the same order id and the
        // confirm screen finishes.
        host.server.markPaid(orderId);
        OrderActivity order = host.awaitTop(OrderActivity.class);
        assertEquals(orderId, order.getIntent().getStringExtra("order_id"));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void showsTheServersMessageWhenTheOrderIsRefused() {
        ShopActivity shop = openShop(host);
        find(shop, "零食").performClick();
        host.pumpUntil(() -> row(shop, "巧克力 100g") != null);
        for (int i = 0; i < 3; i++) row(shop, "巧克力 100g").findViewById(R.id.v_add).performClick();
        // meanwhile a remote vend takes one of the three from the slot
        host.pumpUntil(() -> TcnVendIF.getInstance().isServiceRunning());
        host.server.queueCommand("14");
        host.pumpUntil(() -> !host.server.calls("client/machine/index/change_commond").isEmpty());
        assertEquals("1", host.server.calls("client/machine/index/change_commond").get(0).get("status").getAsString());

        press(R.id.tvRight);
        ConfirmOrderActivity confirm = host.awaitTop(ConfirmOrderActivity.class);
        host.pumpUntil(() -> text(confirm.findViewById(R.id.bottom), R.id.tvPrice).equals("¥39.70"));
        press(R.id.tvRight);
        // The server's refusal appears as a toast; no qr_pay call is made and the payment panel
        // stays hidden.
        host.pumpUntil(() -> "巧克力 100g 库存不足".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirm.findViewById(R.id.payment).isShown());
        assertTrue(host.server.calls("client/machine/order/qr_pay").isEmpty());
        // Still three, although the slot lost one.
        assertEquals(3, SaveCommodityUtils.getCommodityList(null, null).get(0).getCount()); // the cart is kept
    }

    private void press(int id) {
        host.pump(600); // clicks closer than 500 ms are taken for a double click
        host.click(id);
    }

    /** The text of the QR code an image view shows. */
    private static String decode(ImageView view) {
        // Expects a BitmapDrawable, as the confirm screen sets it.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // ARGB pixels row by row, with the stride equal to the width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            // An unreadable or missing code fails the test here.
            throw new AssertionError(e);
        }
    }
}
