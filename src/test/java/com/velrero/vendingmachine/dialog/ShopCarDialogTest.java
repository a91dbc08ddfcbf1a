/*
 * Fills shop 7's saved cart through SaveCommodityUtils and builds the lines with their totals as
 * the cart's owner would. It then shows ShopCarDialog over a plain activity. Each + or − on a line
 * changes the saved cart, and the refresh listener records the counts of both products after each
 * change. A press that would go past stock is refused with a toast and reaches no listener.
 */
package com.velrero.vendingmachine.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrero.vendingmachine.R;
import com.velrero.vendingmachine.model.Goods;
import com.velrero.vendingmachine.utils.SaveCommodityUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cart dialog: the lines it is given, and + / − on them reported to its owner. */
@RunWith(RobolectricTestRunner.class)
public class ShopCarDialogTest {

    @Test
    public void showsTheCartLinesAndReportsChanges() {
        add(goods("101", "可乐 330ml", "3.50", 2));
        add(goods("103", "薯片 70g", "6.50", 5));
        // Adding the chips twice makes one line with count 2, not two lines.
        add(goods("103", "薯片 70g", "6.50", 5));
        // the lines with their totals, as the cart's owner computes them
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        ShopCarDialog dialog = new ShopCarDialog(owner, SaveCommodityUtils.caculateDiscountedPrice(SaveCommodityUtils.getCommodityList("7"), 0));
        List<String> changes = new ArrayList<>();
        // The listener is a Kotlin function, hence the Unit return; it records the counts as
        // cola,chips.
        dialog.setRefreshListener(() -> {
            changes.add(SaveCommodityUtils.getGoodsNum("7", "101:0") + "," + SaveCommodityUtils.getGoodsNum("7", "103:0"));
            return Unit.INSTANCE;
        });
        dialog.show();
        // Idling the main looper lets the dialog lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = dialog.findViewById(R.id.rvList);
        assertEquals(2, list.getChildCount());
        View cola = row(list, "可乐 330ml");
        View chips = row(list, "薯片 70g");
        assertEquals("1", text(cola, R.id.tv_number));
        assertEquals("¥3.50", text(cola, R.id.tv_product_price));
        assertEquals("2", text(chips, R.id.tv_number));
        // Line totals are count × price: 2 × 6.50 = 13.00.
        assertEquals("¥13.00", text(chips, R.id.tv_product_price));

        cola.findViewById(R.id.tv_add).performClick();
        chips.findViewById(R.id.tv_minus).performClick();
        assertEquals(List.of("2,2", "2,1"), changes);
        // no more cola in stock: refused, nothing to report
        cola.findViewById(R.id.tv_add).performClick();
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("2,2", "2,1"), changes);
    }

    private static Goods goods(String id, String name, String price, int stock) {
        Goods goods = new Goods();
        goods.shop_id = "7";
        goods.productId = id;
        // product_id is the id followed by :0, the key that getGoodsNum is queried with.
        goods.product_id = id + ":0";
        goods.name = name;
        goods.price = price;
        // Price and old price are equal and is_discount is 0, so no discount changes the totals.
        goods.oldprice = price;
        goods.pagePrice = "0";
        goods.sale_sku = stock;
        goods.is_discount = "0";
        return goods;
    }

    private static void add(Goods goods) {
        SaveCommodityUtils.addCommodity(goods, "", goods.name, null);
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.tv_name))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
