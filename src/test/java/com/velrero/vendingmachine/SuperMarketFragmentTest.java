package com.velrero.vendingmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velrero.vendingmachine.utils.SaveCommodityUtils;
import com.velrero.vendingmachine.widgets.VerticalPageView;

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
        throw new AssertionError("no " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private RecyclerView page() {
        return (RecyclerView) ((VerticalPageView) main.findViewById(R.id.vpvList)).getCurrentContentView();
    }

    /** Taps a view of a product on the shown page, scrolling to it. */
    private void tap(String product, int viewId) {
        RecyclerView page = page();
        assertTrue(page.isShown());
        for (int position = 0; position < page.getAdapter().getItemCount(); position++) {
            page.scrollToPosition(position);
            host.pump(100);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (shows(page.getChildAt(i), product)) {
                    page.getChildAt(i).findViewById(viewId).performClick();
                    host.pump(300);
                    return;
                }
            }
        }
        throw new AssertionError("no " + product);
    }

    private String firstShownOnPage() {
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
        host.pumpUntil(() -> categories.getChildCount() == 3);
        // the first page shows every category; its sub-category bar and tags jump to one
        child(main.findViewById(R.id.rvSubCategory), "零食").performClick();
        host.pump(1000);
        assertEquals("零食", firstShownOnPage());
        host.click(R.id.fl_arrow);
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
        for (int i = 0; i < 4; i++) tap("巧克力 100g", R.id.tv_add);
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        assertEquals("¥47.70", text(R.id.tvCost));
        assertTrue(shows(child(categories, "饮料"), "2"));
        assertTrue(shows(child(categories, "零食"), "3"));

        // the cart sheet
        host.click(R.id.ll_bottom);
        RecyclerView sheet = main.findViewById(R.id.selectRecyclerView);
        assertTrue(sheet.isShown());
        assertEquals(3, sheet.getChildCount());
        child(sheet, "巧克力 100g").findViewById(R.id.tv_minus).performClick();
        host.pump(300);
        assertEquals("¥33.80", text(R.id.tvCost));
        assertTrue(shows(child(sheet, "巧克力 100g"), "2"));
        host.click(R.id.ll_bottom);
        assertFalse(sheet.isShown());

        host.click(R.id.tvSubmit);
        OrderActivity order = host.awaitTop(OrderActivity.class);
        assertEquals("101:0:1&,102:0:1&,104:0:2&",
                host.server.calls("client/machine/order/create").get(0).get("products").getAsString());
        assertEquals("1002", order.getIntent().getStringExtra("order_id"));
        assertTrue(SaveCommodityUtils.getCommodityList("7").isEmpty());
    }
}
