/*
 * Exercises the market screen inside MainActivity against the kiosk host: jumping between
 * categories, adding and removing products on the paged list and in the cart sheet, stock limits,
 * the running cost and submitting the order. The helpers find views by the text they show. shows
 * searches a view tree depth first for a TextView with exactly that text, child picks the direct
 * child of a list holding it, and tap scrolls the current page row by row until the product is on
 * screen. page reads the list of whichever page VerticalPageView currently shows, so the helpers
 * follow the page as tests turn it. Cart contents are read back through SaveCommodityUtils for
 * shop 7.
 */
package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velrero.vendingmachine.utils.SaveCommodityUtils;
import com.velrero.vendingmachine.widgets.VerticalPageView;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The market part of MainActivity: categories, product pages, the cart and submitting the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
public class SuperMarketFragmentTest {
    private final KioskHost host = new KioskHost().loggedIn();
    /**
     * Set by each test once MainActivity is on top; the helpers below read from it.
     */
    private MainActivity main;

    @After
    public void stop() {
        host.stop();
    }

    /** The direct child of the list that shows the text. */
    private static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        // Throwing when no child matches makes a missing label fail the test here rather than as a
        // null view later.
        throw new AssertionError("no " + text);
    }

    private static boolean shows(View view, String text) {
        // A TextView matches only on its whole text, so a badge reading 2 is not found inside a
        // longer text.
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private RecyclerView page() {
        // The current page's content view is cast to RecyclerView; the cast fails if a page builds
        // anything else.
        return (RecyclerView) ((VerticalPageView) main.findViewById(R.id.vpvList)).getCurrentContentView();
    }

    /** Taps a view of a product on the shown page, scrolling to it. */
    private void tap(String product, int viewId) {
        RecyclerView page = page();
        assertTrue(page.isShown());
        for (int position = 0; position < page.getAdapter().getItemCount(); position++) {
            // Scrolling one position at a time and pumping lets the list lay out the rows near
            // that position, since only attached children are searched.
            page.scrollToPosition(position);
            host.pump(100);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (shows(page.getChildAt(i), product)) {
                    page.getChildAt(i).findViewById(viewId).performClick();
                    // Time is let pass after the click so the next assertion sees its result.
                    host.pump(300);
                    return;
                }
            }
        }
        throw new AssertionError("no " + product);
    }

    private String firstShownOnPage() {
        // The first row wholly on screen; after a category jump this should be that category's
        // title row.
        View first = page().getLayoutManager().findViewByPosition(
                ((LinearLayoutManager) page().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        return ((TextView) first.findViewById(R.id.tv_cate_title)).getText().toString();
    }

    private String text(int viewId) {
        return ((TextView) main.findViewById(viewId)).getText().toString();
    }

    @Test
    public void productsArePickedFromTheCategoriesAndOrdered() {
        main = host.launch().awaitTop(MainActivity.class);
        RecyclerView categories = main.findViewById(R.id.rvCategory);
        // Three category rows on screen means the shop has loaded.
        host.pumpUntil(() -> categories.getChildCount() == 3);
        // the first page shows every category; its sub-category bar and tags jump to one
        child(main.findViewById(R.id.rvSubCategory), "零食").performClick();
        host.pump(1000);
        assertEquals("零食", firstShownOnPage());
        host.click(R.id.fl_arrow);
        // The arrow opens the full tag layer; picking a tag closes it again, as checked after the
        // jump.
        assertTrue(main.findViewById(R.id.fl_shadow_layer).isShown());
        child(main.findViewById(R.id.tfl_sub_category), "饮料").performClick();
        host.pump(1000);
        assertEquals("饮料", firstShownOnPage());
        assertFalse(main.findViewById(R.id.fl_shadow_layer).isShown());

        tap("可乐 330ml", R.id.tv_add);
        tap("可乐 330ml", R.id.tv_add);
        tap("矿泉水 550ml", R.id.tv_add);
        tap("可乐 330ml", R.id.tv_minus);
        // goods not on discount cost their oldprice (SaveCommodityUtils): 4.00 + 2.00
        assertEquals("¥6.00", text(R.id.tvCost));

        // another category's page; more than its stock is refused
        child(categories, "零食").performClick();
        host.pump(1000);
        // The fourth tap goes past chocolate's stock and is refused with a toast, leaving three in
        // the cart.
        for (int i = 0; i < 4; i++) tap("巧克力 100g", R.id.tv_add);
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        // Three chocolates were added to the ¥6.00, so each costs 13.90: 6.00 + 3 × 13.90 = 47.70.
        assertEquals("¥47.70", text(R.id.tvCost));
        // Category badges count items: one cola plus one water under drinks, three chocolates
        // under snacks.
        assertTrue(shows(child(categories, "饮料"), "2"));
        assertTrue(shows(child(categories, "零食"), "3"));

        // the cart sheet
        host.click(R.id.ll_bottom);
        RecyclerView sheet = main.findViewById(R.id.selectRecyclerView);
        assertTrue(sheet.isShown());
        assertEquals(3, sheet.getChildCount());
        child(sheet, "巧克力 100g").findViewById(R.id.tv_minus).performClick();
        host.pump(300);
        // One chocolate fewer: 47.70 − 13.90 = 33.80.
        assertEquals("¥33.80", text(R.id.tvCost));
        assertTrue(shows(child(sheet, "巧克力 100g"), "2"));
        host.click(R.id.ll_bottom);
        assertFalse(sheet.isShown());

        host.click(R.id.tvSubmit);
        OrderActivity order = host.awaitTop(OrderActivity.class);
        // Each product is sent as its product_id, then a colon, the count and an ampersand, all
        // joined by commas; chocolate (104:0) goes with count 2.
        assertEquals("101:0:1&,102:0:1&,104:0:2&",
                host.server.calls("client/machine/order/create").get(0).get("products").getAsString());
        assertEquals("1002", order.getIntent().getStringExtra("order_id"));
        // A created order empties shop 7's saved cart.
        assertTrue(SaveCommodityUtils.getCommodityList("7").isEmpty());
    }

    @Test
    public void anOrderThatFailsOrIsAnsweredAfterTheScreenClosedKeepsTheCart() {
        main = host.launch().awaitTop(MainActivity.class);
        RecyclerView categories = main.findViewById(R.id.rvCategory);
        host.pumpUntil(() -> categories.getChildCount() == 3);
        tap("可乐 330ml", R.id.tv_add);
        // Errors that no subscriber can take go to this list instead of being thrown, so trouble
        // with answers arriving after MainActivity closed shows up here.
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        synchronized (host.server) { // the product page and the order are answered once the screen is closed
            child(categories, "零食").performClick();
            host.click(R.id.tvSubmit);
            main.finish();
            host.pump(1000);
        }
        // The order request still reaches the server after the screen is gone.
        host.pumpUntil(() -> host.server.calls("client/machine/order/create").size() == 1);
        host.pump(1000);
        // No error escaped while the late answers were handled.
        assertEquals(List.of(), errors);

        main = host.launch().awaitTop(MainActivity.class);
        host.pumpUntil(() -> main.<RecyclerView>findViewById(R.id.rvCategory).getChildCount() == 3);
        tap("可乐 330ml", R.id.tv_add);
        host.server.stop();
        host.click(R.id.tvSubmit);
        host.pumpUntil(() -> ShadowToast.showedToast("创建订单出错，请稍后重试！"));
        // Two colas: the one kept from the order answered after closing, plus this one; the failed
        // order leaves both in the cart.
        assertEquals(2, SaveCommodityUtils.getShopCartCommCount("7"));
    }

    @Test
    public void pagesTurnOneAtATimeWithinTheirRange() {
        main = host.launch().awaitTop(MainActivity.class);
        RecyclerView categories = main.findViewById(R.id.rvCategory);
        host.pumpUntil(() -> categories.getChildCount() == 3);
        VerticalPageView pages = main.findViewById(R.id.vpvList);
        // dragged down on the first page itself
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at y 100 and up at y 900 is a downward drag on the first page, which has no
            // page before it.
            pages.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 100 : 900, 0));
        }
        host.pump(1000);
        assertEquals(0, pages.getPostion());
        // a tap while the page turns is let go
        child(categories, "零食").performClick();
        child(categories, "日用品").performClick();
        host.pump(1000);
        // Only the first tap turned the page, so position 1 shows snacks, not daily goods.
        assertEquals(1, pages.getPostion());
        assertEquals("零食", firstShownOnPage());

        // a page view turned before it is on a window turns once it is; its header can go
        VerticalPageView other = new VerticalPageView(main);
        other.setHeaderView(new TextView(main));
        other.setFooterView(new TextView(main));
        other.setContentBuilder(() -> new TextView(main));
        other.selectPosition(1);
        main.addContentView(other, new ViewGroup.LayoutParams(100, 100));
        host.pump(1000);
        assertEquals(1, other.getPostion());
        other.setHeaderView(null);
        assertEquals(3, other.getChildCount());
    }
}
