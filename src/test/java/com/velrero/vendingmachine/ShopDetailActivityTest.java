/*
 * Drives ShopDetailActivity through a logged-in KioskHost. The first test follows a product from
 * the shop list, through its page and cart sheet, on to ConfirmOrderActivity. The other two make
 * loading fail and check that the retry view shows. The shop-screen helpers find, openShop, row
 * and text come from ShopActivityTest. Wherever a server answer is involved the tests wait with
 * pumpUntil, and clicks on the page go through press so two quick presses are not taken as one
 * double click.
 */
package com.velrero.vendingmachine;

import static com.velrero.vendingmachine.ShopActivityTest.find;
import static com.velrero.vendingmachine.ShopActivityTest.openShop;
import static com.velrero.vendingmachine.ShopActivityTest.row;
import static com.velrero.vendingmachine.ShopActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrero.vendingmachine.model.Goods;
import com.velrero.vendingmachine.model.OrderingPersonBean;
import com.youth.banner.Banner;

import java.net.URI;

import kioskserver.KioskServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 2: a product's page, opened from the shop, adding to the cart and going on to confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
public class ShopDetailActivityTest {
    /**
     * Each test gets its own logged-in host, released in stop.
     */
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void showsTheProductAddsItAndGoesOnToConfirm() {
        ShopActivity shop = openShop(host);
        // Water goes into the cart from the shop list first, so the cart count on the product page
        // starts at 1 and the cart sheet later holds two lines.
        row(shop, "矿泉水 550ml").findViewById(R.id.v_add).performClick();
        row(shop, "可乐 330ml").performClick();
        ShopDetailActivity detail = host.awaitTop(ShopDetailActivity.class);
        host.pumpUntil(() -> text(detail, R.id.tv_title).equals("可乐 330ml") && text(detail, R.id.tvCount).equals("1"));
        assertEquals("¥3.50", text(detail, R.id.tv_price));
        TextView oldPrice = detail.findViewById(R.id.tv_old_price);
        assertEquals("¥4.00", oldPrice.getText().toString());
        // The strike-through must cover the whole old price: ¥4.00 is five characters, hence the
        // span range 0 to 5.
        assertEquals(1, ((Spanned) oldPrice.getText()).getSpans(0, 5, StrikethroughSpan.class).length);
        assertTrue(oldPrice.isShown());
        assertEquals("货道：11", text(detail, R.id.tv_huoDao));
        assertEquals("库存：10", text(detail, R.id.tv_stock));
        assertEquals(2, ((Banner<?, ?>) detail.findViewById(R.id.banner_photos)).getRealCount());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.ll_photos)).getChildCount());

        press(R.id.tvLeft);
        press(R.id.tvLeft);
        // tvLeft adds the shown product; two presses take the cart total from 1 (the water) to 3.
        host.pumpUntil(() -> text(detail, R.id.tvCount).equals("3"));
        assertEquals("满20减2,还差10元", text(detail, R.id.tvTip));

        press(R.id.layerBottomCar);
        RecyclerView sheet = detail.findViewById(R.id.selectRecyclerView);
        assertTrue(sheet.isShown());
        assertEquals(2, sheet.getAdapter().getItemCount());
        // Adding from the sheet changes the same cart as the page: cola goes from 2 to 3 and the
        // total on the page from 3 to 4.
        row(sheet, "可乐 330ml").findViewById(R.id.tv_add).performClick();
        host.pumpUntil(() -> text(detail, R.id.tvCount).equals("4"));
        assertEquals("3", text(row(sheet, "可乐 330ml"), R.id.tv_number));

        press(R.id.tvRight);
        ConfirmOrderActivity confirm = host.awaitTop(ConfirmOrderActivity.class);
        RecyclerView lines = confirm.findViewById(R.id.rvList);
        // The confirm list has one line per product, water and cola, not one per item.
        host.pumpUntil(() -> lines.getAdapter().getItemCount() == 2);
    }

    @Test
    public void showsItsRetryViewWhileTheServerFails() {
        ShopActivity shop = openShop(host);
        // The server is down before the row is tapped, so the first load of the product fails.
        host.server.stop();
        row(shop, "矿泉水 550ml").performClick();
        ShopDetailActivity detail = host.awaitTop(ShopDetailActivity.class);
        host.pumpUntil(() -> find(detail, "加载失败，点击重试") != null);
        assertFalse(detail.findViewById(R.id.scroll_view).isShown());

        // A new server on the same port, parsed from the old base URL, so the page's next request
        // reaches it.
        KioskServer again = KioskServer.start(URI.create(host.server.baseUrl()).getPort());
        try {
            // Waiting past the double-click window lets the retry tap count.
            host.pump(600);
            find(detail, "加载失败，点击重试").performClick();
            host.pumpUntil(() -> text(detail, R.id.tv_title).equals("矿泉水 550ml"));
            assertTrue(detail.findViewById(R.id.scroll_view).isShown());
            assertEquals("库存：8", text(detail, R.id.tv_stock));
        } finally {
            again.stop();
        }
    }

    @Test
    public void aProductTheServerNoLongerHasShowsTheRetryView() {
        ShopActivity shop = openShop(host);
        Goods gone = new Goods();
        // An id the server has no product for, so loading the page fails as it did with the server
        // down.
        gone.product_id = "999:0";
        host.start(ShopDetailActivity.buildIntent(host.app, shop.getShopDetail(), null, gone, new OrderingPersonBean(), false));
        ShopDetailActivity detail = host.awaitTop(ShopDetailActivity.class);
        host.pumpUntil(() -> find(detail, "加载失败，点击重试") != null);
        press(R.id.tvLeft); // nothing to add yet
        // away to another screen and back
        host.start(new Intent(host.app, JoinActivity.class));
        host.top().finish();
        host.pump(200);
        // The same instance is back on top and still shows the retry view, so it was not rebuilt.
        assertSame(detail, host.top());
        assertNotNull(find(detail, "加载失败，点击重试"));
    }

    private void press(int id) {
        host.pump(600); // clicks closer than 500 ms are taken for a double click
        host.click(id);
    }
}
