/*
 * Opens the shop from the main screen and checks the cart bar's count, price, tip and saving as
 * goods are added from the category pages and the cart sheet. It also covers an empty cart, stock
 * limits, sold-out goods and purchase quotas. openShop and the static find, row and text helpers
 * are shared with OrderActivityTest. tap pumps 500 ms after each click so the bar has time to
 * update.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.velrero.vendingmachine.utils.Utils;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 1: from the main screen into the shop, filling the cart from the category pages and the cart sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
public class ShopActivityTest {
    private final KioskHost host = new KioskHost().loggedIn();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void fillsTheCartFromTheCategoryPagesAndItsSheet() {
        ShopActivity shop = openShop(host);
        assertEquals(1, ((Banner<?, ?>) shop.findViewById(R.id.banner)).getRealCount());
        assertNotNull(find(shop, "零食"));
        assertNotNull(find(shop, "日用品"));
        assertEquals("满20减2", text(shop, R.id.tvTip));

        // Two of each at 4.00 and 2.00 make 12.00, which is 8 short of the 20 threshold.
        tap(row(shop, "可乐 330ml"), R.id.v_add);
        tap(row(shop, "可乐 330ml"), R.id.v_add);
        tap(row(shop, "矿泉水 550ml"), R.id.v_add);
        tap(row(shop, "矿泉水 550ml"), R.id.v_add);
        // goods not on discount count at their old price: 2 x 4.00 + 2 x 2.00
        assertBar(shop, "4", "¥12.00", "满20减2,还差8元", "");
        // One water less: 3 pieces, 10.00, 10 short.
        tap(row(shop, "矿泉水 550ml"), R.id.v_minus);
        assertBar(shop, "3", "¥10.00", "满20减2,还差10元", "");
        assertEquals("2", text(row(shop, "可乐 330ml"), R.id.tv_count));

        // An id of 0 taps the category label itself.
        tap(find(shop, "零食"), 0);
        host.pumpUntil(() -> row(shop, "巧克力 100g") != null);
        tap(row(shop, "巧克力 100g"), R.id.v_add);
        tap(row(shop, "巧克力 100g"), R.id.v_add);
        // 8 + 2 + 2 x 13.90 = 37.80, 2 off
        assertBar(shop, "5", "¥35.80", "已减2元", "共减¥2.00");

        host.click(R.id.layerBottomCar);
        RecyclerView sheet = shop.findViewById(R.id.selectRecyclerView);
        assertTrue(sheet.isShown());
        // Three distinct products in the cart: cola, water and chocolate.
        assertEquals(3, sheet.getAdapter().getItemCount());
        assertEquals("已减2元", text(shop, R.id.tv_bottom_tip));
        tap(row(sheet, "巧克力 100g"), R.id.tv_minus);
        tap(row(sheet, "矿泉水 550ml"), R.id.tv_minus);
        tap(row(sheet, "可乐 330ml"), R.id.tv_add);
        // 12 + 13.90 = 25.90, 2 off
        assertBar(shop, "4", "¥23.90", "已减2元", "共减¥2.00");
        assertEquals("3", text(row(sheet, "可乐 330ml"), R.id.tv_number));
        // Water brought down to zero leaves the sheet.
        assertNull(row(sheet, "矿泉水 550ml"));
        // A change made in the sheet also shows in the category page's row.
        assertEquals("1", text(row(shop, "巧克力 100g"), R.id.tv_count));
    }

    @Test
    public void refusesAnEmptyCartAndGoodsBeyondStockWarnsBeyondTheLimit() {
        ShopActivity shop = openShop(host);
        host.click(R.id.tvRight);
        assertEquals("请先选择商品", ShadowToast.getTextOfLatestToast());
        // Spaces this click from the last one, as tap does.
        host.pump(500);
        host.click(R.id.layerBottomCar);
        assertEquals("请先选择商品", ShadowToast.getTextOfLatestToast());
        // An empty cart doesn't open the sheet.
        assertFalse(((BottomSheetLayout) shop.findViewById(R.id.shopCar)).isSheetShowing());

        tap(find(shop, "零食"), 0);
        host.pumpUntil(() -> row(shop, "巧克力 100g") != null);
        // Stock is three: these adds succeed, and after the toast is reset only the fourth may
        // raise one.
        for (int i = 0; i < 3; i++) tap(row(shop, "巧克力 100g"), R.id.v_add);
        ShadowToast.reset();
        tap(row(shop, "巧克力 100g"), R.id.v_add);
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        // The count stays at the stock.
        assertEquals("3", text(row(shop, "巧克力 100g"), R.id.tv_count));

        tap(find(shop, "日用品"), 0);
        host.pumpUntil(() -> row(shop, "湿巾 10片") != null);
        // sold out: no buttons
        assertTrue(row(shop, "纸巾 10抽").findViewById(R.id.tv_sold_out).isShown());
        assertFalse(row(shop, "纸巾 10抽").findViewById(R.id.v_add).isShown());
        // a discounted product: one piece at its price (quota 1), the rest at the old price, no 满减 beside it
        ShadowToast.reset();
        tap(row(shop, "湿巾 10片"), R.id.v_add);
        // The first piece is within the quota, so there is no warning.
        assertNull(ShadowToast.getLatestToast());
        tap(row(shop, "湿巾 10片"), R.id.v_add);
        assertEquals("超出限购的部分按照原价计算", ShadowToast.getTextOfLatestToast());
        // 3 x 13.90 + 2.50 + 3.00
        assertBar(shop, "5", "¥47.20", "已减0.5元", "共减¥0.50");
    }

    /**
     * Waits for the water row and the discount tip, the last things the shop loads.
     */
    static ShopActivity openShop(KioskHost host) {
        host.launch().awaitTop(MainActivity.class);
        host.click(R.id.ivBuy);
        ShopActivity shop = host.awaitTop(ShopActivity.class);
        host.pumpUntil(() -> row(shop, "矿泉水 550ml") != null && text(shop, R.id.tvTip).length() > 0);
        Utils.isFastDoubleClick(); // the last click time is static: leave behind one of an earlier test
        host.pump(600);
        return shop;
    }

    /**
     * Waits for the count and price, then checks that the tip and saving match at that moment.
     */
    private void assertBar(ShopActivity shop, String count, String price, String tip, String saving) {
        host.pumpUntil(() -> count.equals(text(shop, R.id.tv_count)) && price.equals(text(shop, R.id.tvPrice)));
        assertEquals(tip, text(shop, R.id.tvTip));
        assertEquals(saving, text(shop, R.id.tvYouHui));
    }

    /**
     * With id 0 the given view itself is clicked.
     */
    private void tap(View view, int id) {
        assertNotNull(view);
        (id == 0 ? view : view.findViewById(id)).performClick();
        host.pump(500);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The shown view with this text. */
    static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /**
     * Depth first in child order: hidden subtrees are skipped, and the first shown TextView with
     * exactly this text wins.
     */
    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown list row that holds this text. */
    static View row(Activity a, String text) {
        return row(a.getWindow().getDecorView(), text);
    }

    /**
     * Climbs from the matching text to the ancestor whose parent is a RecyclerView, which is its
     * row; null when no shown view holds the text.
     */
    static View row(View root, String text) {
        View v = find(root, text);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }
}
