/*
 * Exercises the LitePal cart through SaveCommodityUtils (add, add existing, minus, per-shop lists
 * and counts) and the totals ShopCarOperator computes from it. A ShopDetail parsed from small JSON
 * snippets supplies the purchase quota, first-order and full-reduction rules. ShopCarInfo arrives
 * through a callback, so shopCarInfo() pumps the Robolectric main looper until it is delivered.
 */
package com.velrero.vendingmachine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.velrero.vendingmachine.litepal.ShopCarOperator;
import com.velrero.vendingmachine.model.Goods;
import com.velrero.vendingmachine.model.OrderingPersonBean;
import com.velrero.vendingmachine.model.ShopDetail;
import com.velrero.vendingmachine.net.Api;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cart kept with LitePal: adding and removing goods, and the totals and tip ShopCarOperator computes. */
@RunWith(RobolectricTestRunner.class)
public class SaveCommodityUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addsAndRemovesWithinStockAndPurchaseLimit() {
        // Stock of 2 and is_discount "1": the price 3.50 is a discount price and 4.00 the
        // original.
        Goods cola = goods("101", "3.50", "4.00", 2, "1");
        // A purchase limit of one piece; the second add still succeeds but only with the toast
        // below.
        Api.quta = "1";
        assertTrue(SaveCommodityUtils.addCommodity(cola, "", cola.name, null));
        assertTrue(SaveCommodityUtils.addCommodity(cola, "", cola.name, null));
        assertEquals("超出限购的部分按照原价计算", ShadowToast.getTextOfLatestToast());
        // A third add fails because the cart would hold more than the stock of 2.
        assertFalse(SaveCommodityUtils.addCommodity(cola, "", cola.name, null));
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        // Adding through the stored cart entry hits the same stock check.
        assertFalse(SaveCommodityUtils.addExistedCommodity(SaveCommodityUtils.getCommodityList("7").get(0)));
        // The refused adds left the count at 2 under the product_id key built by goods().
        assertEquals(2, SaveCommodityUtils.getGoodsNum("7", "101:0"));
        // only one piece at the discounted price
        ShopCarOperator.ShopCarInfo info = shopCarInfo("{shop_id:'7', quota:'1'}");
        // 7.5 = 3.50 for the one piece within the quota plus 4.00 for the piece over it.
        assertEquals(7.5, info.getShopCarTotalAmount(), 1e-9);
        // The original total is 2 × 4.00 with no discount applied.
        assertEquals(8.0, info.getOriginTotalPrice(), 1e-9);

        // another shop's cart stays when this one empties
        Goods otherShops = goods("201", "1.00", "1.00", 5, "0");
        otherShops.shop_id = "8";
        assertTrue(SaveCommodityUtils.addCommodity(otherShops, "", otherShops.name, null));
        // Removing one of the two colas leaves one in shop 7.
        assertTrue(SaveCommodityUtils.minusCommodity(cola, cola.name, null));
        assertEquals(1, SaveCommodityUtils.getGoodsNum("7", "101:0"));
        assertTrue(SaveCommodityUtils.minusCommodity(cola, cola.name, null));
        // The second removal empties shop 7's list while shop 8's entry survives.
        assertTrue(SaveCommodityUtils.getCommodityList("7").isEmpty());
        assertEquals(1, SaveCommodityUtils.getCommodityList("8").size());
    }

    @Test
    public void totalsAndTipWithFullReductionAndFirstOrder() {
        // The cart is still empty here, and only the first-order reduction of 3 shows in the tip.
        assertEquals("首单立减3元", tip(shopCarInfo("{shop_id:'7', is_first:'1', first_youhui:'3'}"), new double[1]));

        Goods chips = goods("103", "12.00", "12.00", 5, "0");
        SaveCommodityUtils.addCommodity(chips, "", chips.name, null);
        SaveCommodityUtils.addCommodity(chips, "", chips.name, null);
        // Two full-reduction tiers: 2 off from 20 and 8 off from 50; the chips total 2 × 12.00 =
        // 24.00.
        ShopCarOperator.ShopCarInfo info = shopCarInfo("{shop_id:'7', manjian:{config:["
                + "{order_amount:'20', coupon_amount:'2'}, {order_amount:'50', coupon_amount:'8'}]}}");
        assertEquals(2, info.getShopCarComodityCount());
        assertEquals(24.0, info.getShopCarTotalAmount(), 1e-9);
        // 24.00 reaches the 20 tier but not the 50 tier, so the reduction is 2.
        assertEquals(2.0, info.getDiscountAmount(), 1e-9);
        double[] couYiCou = new double[1];
        // The missing amount is 50 − 24 = 26 for the next tier's reduction of 8.
        assertEquals("已减2元,再买26元可减8元", tip(info, couYiCou));
        assertEquals(26.0, couYiCou[0], 1e-9);
    }

    /**
     * The product_id is the id plus ":0", the key that getGoodsNum is queried with.
     */
    private static Goods goods(String id, String price, String oldprice, int stock, String discount) {
        Goods goods = new Goods();
        goods.shop_id = "7";
        goods.productId = id;
        goods.product_id = id + ":0";
        goods.name = "goods " + id;
        goods.price = price;
        goods.oldprice = oldprice;
        goods.pagePrice = "0";
        goods.sale_sku = stock;
        goods.is_discount = discount;
        return goods;
    }

    private static ShopCarOperator.ShopCarInfo shopCarInfo(String shopDetail) {
        ShopCarOperator.ShopCarInfo[] info = new ShopCarOperator.ShopCarInfo[1];
        // The result comes through the callback, possibly after work posted to the main looper, so
        // it is captured in a one-element array.
        ShopCarOperator.getInstance().getShopCarInfo(new Gson().fromJson(shopDetail, ShopDetail.class),
                new OrderingPersonBean(), result -> info[0] = result);
        // Up to 500 rounds of 10 ms (about 5 s), each one idling the main looper so that posted
        // callbacks run; returns null if none arrives in time.
        for (int i = 0; i < 500 && info[0] == null; i++) {
            LockSupport.parkNanos(Duration.ofMillis(10).toNanos());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return info[0];
    }

    /** The bottom tip; couYiCou[0] gets what the listener is told is missing for the next reduction. */
    private String tip(ShopCarOperator.ShopCarInfo info, double[] couYiCou) {
        return info.getBottomTip(app, new OnShopCarInfoChangeListener() {
            @Override
            public void updateCouData(double chajia) {
                // Records the amount that is still missing, which the test then compares against
                // the tip text.
                couYiCou[0] = chajia;
            }

            @Override
            public void showCouYiCou(boolean show) {
            }
        }).toString();
    }
}
