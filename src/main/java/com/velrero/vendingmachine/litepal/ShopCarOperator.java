/*
 * Runs cart database work on one background HandlerThread and hands results back to the main
 * looper through callbacks. getShopCarInfo queues a ShopCarTask, which loads the stored Commodity
 * rows for a shop and ordering person, runs SaveCommodityUtils' discount pass, sums quantities,
 * line totals and packaging, picks the full-reduction tier reached and the next one, and delivers
 * a ShopCarInfo snapshot. ShopCarInfo then turns those numbers into the bottom tip text and drives
 * the listener's top-up prompt. Posted jobs run one at a time in post order, while
 * modifyCommoditiesToDefault and deleteAllCommodities run directly on the caller's thread.
 */
package com.velrero.vendingmachine.litepal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velrero.vendingmachine.R;
import com.velrero.vendingmachine.model.ManJianInfoBean;
import com.velrero.vendingmachine.model.OrderingPersonBean;
import com.velrero.vendingmachine.model.ShopDetail;
import com.velrero.vendingmachine.utils.CommonUtilsKt;
import com.velrero.vendingmachine.utils.NumberFormatUtils;
import com.velrero.vendingmachine.utils.OnShopCarInfoChangeListener;
import com.velrero.vendingmachine.utils.SaveCommodityUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopCarOperator {
    public static final String TAG = "ShopCarOperator";

    /**
     * A single worker thread, so queued reads and inserts never overlap and run in the order they
     * were posted.
     */
    private final HandlerThread taskThread = new HandlerThread("ShopCarThread");
    private final Handler taskHandler;
    private final Handler mainHandler;

    /**
     * Created eagerly when the class loads, so the worker thread starts on first use of the class
     * and lives for the rest of the process.
     */
    private static ShopCarOperator instance = new ShopCarOperator();

    public static ShopCarOperator getInstance() {
        return instance;
    }

    private ShopCarOperator() {
        // start must come before getLooper; HandlerThread.getLooper returns null for a thread that
        // is not alive, and the handler below would then have no looper.
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call queues a fresh ShopCarTask, so no node state is shared between requests; the
     * callback always fires on the main thread.
     */
    public void getShopCarInfo(ShopDetail shopDetail, OrderingPersonBean orderingPersonBean, ShopCarInfoCallBack shopCarInfoCallBack) {
        taskHandler.post(new ShopCarTask(shopDetail, orderingPersonBean, shopCarInfoCallBack, mainHandler));
    }

    /**
     * Runs synchronously on the calling thread, not on the worker, passing the person's id and
     * "-1" to SaveCommodityUtils.updateOrderingPersonId and logging the int it returns.
     */
    public void modifyCommoditiesToDefault(String shopId, OrderingPersonBean orderingPersonBean) {
        int i = SaveCommodityUtils.updateOrderingPersonId(shopId, orderingPersonBean.getOrderingPersonId(), "-1");
        Log.i(TAG, "modifyCommoditiesToDefault: " + i);
    }


    /**
     * Saves the list in order on the worker; the first failed save posts onFail and stops the
     * loop, and rows saved before it are not removed here. An empty list posts onSuccess at once.
     */
    public void insertShopCarData(List<Commodity> commodities, OperatorCallBack operatorCallBack) {
        taskHandler.post(() -> {
            for (Commodity commodity : commodities) {
                // Saving a copy rather than the caller's object makes LitePal insert a new row and
                // leaves the passed instances untouched.
                boolean saved = commodity.copy().save();
                if (!saved) {
                    mainHandler.post(() -> operatorCallBack.onFail());
                    return;
                }
            }
            mainHandler.post(() -> operatorCallBack.onSuccess());
        });
    }

    /**
     * Runs on the calling thread, outside the worker queue.
     */
    public void deleteAllCommodities(String shopId) {
        SaveCommodityUtils.deleteAllCommodities(shopId);
    }

    public interface OperatorCallBack {
        void onSuccess();

        void onFail();
    }

    public interface ShopCarInfoCallBack {
        void onSuccess(ShopCarInfo shopCarInfo);
    }

    /**
     * Result snapshot built on the worker thread and read on the main thread; getBottomTip derives
     * the tip text from its totals, its tier node and the shop's settings.
     */
    public static class ShopCarInfo {
        private double shopCarTotalAmount;
        private int shopCarComodityCount;
        private double discountAmount;
        private double originTotalPrice;
        private double shopCarTotalPackagePrice;
        private List<Commodity> shopCarCommodities;
        private ManJianConfigNode manJianConfigNode;
        private boolean hasDiscountProducts;
        private ShopDetail shopDetail;
        /**
         * Sum of totalPrice over lines whose is_half is "1"; getBottomTip subtracts it before
         * measuring the gap to the next tier.
         */
        double halfActivityTotalPrice;


        ShopCarInfo(double totalAmount, int commodityCount, double shopCarTotalPackagePrice,
                    List<Commodity> shopCarCommodities, double discountAmount, double originTotalPrice,
                    ManJianConfigNode manJianConfigNode, boolean hasDiscountProducts, ShopDetail shopDetail,
                    double halfActivityTotalPrice) {
            this.shopCarTotalAmount = totalAmount;
            this.shopCarComodityCount = commodityCount;
            this.shopCarTotalPackagePrice = shopCarTotalPackagePrice;
            // A null list becomes an empty one, so the empty-cart path of ShopCarTask still yields
            // a usable list; setShopCarCommodities can still store null, which getBottomTip checks
            // for.
            this.shopCarCommodities = shopCarCommodities == null ? new ArrayList<>() : shopCarCommodities;
            this.discountAmount = discountAmount;
            this.originTotalPrice = originTotalPrice;
            this.manJianConfigNode = manJianConfigNode;
            this.hasDiscountProducts = hasDiscountProducts;
            this.shopDetail = shopDetail;
            this.halfActivityTotalPrice = halfActivityTotalPrice;
        }

        public boolean isHasDiscountProducts() {
            return hasDiscountProducts;
        }

        public ManJianConfigNode getManJianConfigNode() {
            return manJianConfigNode;
        }

        public double getShopCarTotalAmount() {
            return shopCarTotalAmount;
        }

        public void setShopCarTotalAmount(double shopCarTotalAmount) {
            this.shopCarTotalAmount = shopCarTotalAmount;
        }

        public int getShopCarComodityCount() {
            return shopCarComodityCount;
        }

        public void setShopCarComodityCount(int shopCarComodityCount) {
            this.shopCarComodityCount = shopCarComodityCount;
        }

        public double getDiscountAmount() {
            return discountAmount;
        }

        public double getShopCarTotalPackagePrice() {
            return shopCarTotalPackagePrice;
        }

        public void setShopCarTotalPackagePrice(double shopCarTotalPackagePrice) {
            this.shopCarTotalPackagePrice = shopCarTotalPackagePrice;
        }

        public List<Commodity> getShopCarCommodities() {
            return shopCarCommodities;
        }

        public void setShopCarCommodities(List<Commodity> shopCarCommodities) {
            this.shopCarCommodities = shopCarCommodities;
        }

        public void setDiscountAmount(double discountAmount) {
            this.discountAmount = discountAmount;
        }

        public double getOriginTotalPrice() {
            return originTotalPrice;
        }

        public void setOriginTotalPrice(double originTotalPrice) {
            this.originTotalPrice = originTotalPrice;
        }

        /**
         * Resets the listener first (prompt hidden, gap -1), so every branch that does not set
         * them leaves the prompt off. An empty cart lists the tiers, shows the first-order text
         * only when there are no tiers and is_first is "1", and otherwise returns the tier list,
         * which may be null. A filled cart picks one of the discount-product, no-node, next-only,
         * current-and-next, both-null or current-only branches below.
         */
        public SpannableStringBuilder getBottomTip(Context context, OnShopCarInfoChangeListener shopCarInfoChangeListener) {
            shopCarInfoChangeListener.showCouYiCou(false);
            shopCarInfoChangeListener.updateCouData(-1);
            List<Commodity> shopCarCommodities = getShopCarCommodities();
            if (shopCarCommodities == null || shopCarCommodities.isEmpty()) {
                SpannableStringBuilder manjianActivities = getManjianActivities(shopDetail.manjian, context);
                if (manjianActivities == null && "1".equals(shopDetail.is_first)) {
                    return new SpannableStringBuilder(context.getString(R.string.首单优惠f, shopDetail.first_youhui));
                } else {
                    return manjianActivities;
                }
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                if (isHasDiscountProducts()) {
                    // Discount products disable full reduction, so discountAmount is 0 here and
                    // the saving is origin minus current total, e.g. 50 − 42 + 0 = 8.
                    double allDiscount = getOriginTotalPrice() - getShopCarTotalAmount() + getDiscountAmount();
                    return new SpannableStringBuilder(context.getString(R.string.已减f, NumberFormatUtils.getNumberFormat().format(allDiscount)));
                } else {
                    ManJianConfigNode manJianConfigNode = getManJianConfigNode();
                    // A null node means the shop has no tiers configured; the text then shows only
                    // a positive first-order discount, or null.
                    if (manJianConfigNode == null) {
                        if ("1".equals(shopDetail.is_first) && getDiscountAmount() > 0) {
                            return new SpannableStringBuilder(context.getString(R.string.已减f, NumberFormatUtils.getNumberFormat().format(getDiscountAmount())));
                        } else {
                            return null;
                        }
                    }
                    ManJianInfoBean.ConfigBean currentConfig = manJianConfigNode.getNode();
                    ManJianInfoBean.ConfigBean nextConfig = manJianConfigNode.getNextNode();
                    boolean isRefund = shopDetail.support != null && "1".equals(shopDetail.support.first_share);
                    double firstYouHui = CommonUtilsKt.toDoubleValue(shopDetail.first_youhui);

                    // No tier reached yet: the gap uses the cart total plus packaging minus the
                    // is_half sum, e.g. tier 30, total 22, packaging 2, half 4 gives 30 − 20 = 10,
                    // shown in red, with the prompt turned on.
                    if (currentConfig == null && nextConfig != null) {
                        //只有下一个优惠
                        double chajia = computeChajia(nextConfig,
                                getShopCarTotalAmount() + getShopCarTotalPackagePrice() - halfActivityTotalPrice);
                        builder.append(context.getString(R.string.满减f,
                                nextConfig.getOrder_amount(),
                                nextConfig.getCoupon_amount()));
                        builder.append(",");
                        builder.append(context.getString(R.string.还差));
                        builder.append(NumberFormatUtils.getNumberFormat().format(chajia),
                                getColorSpan(R.color.color_FA4C34, context), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(context.getString(R.string.元));
                        shopCarInfoChangeListener.showCouYiCou(true);
                        shopCarInfoChangeListener.updateCouData(chajia);
                    } else if (currentConfig != null && nextConfig != null) {
                        double chajia = computeChajia(nextConfig,
                                getShopCarTotalAmount() + getShopCarTotalPackagePrice() - halfActivityTotalPrice);
                        builder.append(context.getString(R.string.已减f,
                                NumberFormatUtils.getNumberFormat().format(getDiscountAmount())));
                        builder.append(",");
                        builder.append(context.getString(R.string.再买));
                        builder.append(NumberFormatUtils.getNumberFormat().format(chajia),
                                getColorSpan(R.color.color_FA4C34, context), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(context.getString(R.string.元));
                        builder.append(context.getString(R.string.减f, nextConfig.getCoupon_amount()));
                        shopCarInfoChangeListener.showCouYiCou(true);
                        shopCarInfoChangeListener.updateCouData(chajia);
                    } else if (currentConfig == null) {
                        return null;
                    } else {
                        //只有当前优惠
                        builder.append(context.getString(R.string.已减f,
                                currentConfig.getCoupon_amount()));
                    }
                }
                return builder;
            }
        }

        private ForegroundColorSpan getColorSpan(int colorRes, Context context) {
            return new ForegroundColorSpan(ContextCompat.getColor(context, colorRes));
        }


        /**
         * 计算距离该档满减还差的金额
         */
        private double computeChajia(ManJianInfoBean.ConfigBean config, double amount) {
            // Plain subtraction, so the result is zero or negative when amount already meets the
            // tier's order_amount.
            return CommonUtilsKt.toDoubleValue(config.getOrder_amount()) - amount;
        }

        /**
         * 计算距离该档满减还差的金额，可计入首单优惠
         */
        @Deprecated
        private double computeChajia(ManJianInfoBean.ConfigBean config,
                                     boolean isRefund, double firstYouHui, double totalManjian) {
            double manJian = CommonUtilsKt.toDoubleValue(config.getOrder_amount());
            if (isRefund) {
                return manJian + firstYouHui - totalManjian;
            } else {
                return manJian - totalManjian;
            }
        }

        /**
         * Joins one R.string.满减f entry per tier with commas in list order; returns null when there
         * are no tiers, which getBottomTip relies on.
         */
        private SpannableStringBuilder getManjianActivities(ManJianInfoBean manjian, Context context) {
            if (manjian == null || manjian.getConfig() == null || manjian.getConfig().isEmpty()) {
                return null;
            }
            ArrayList<ManJianInfoBean.ConfigBean> config = manjian.getConfig();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (int i = 0; i < config.size(); i++) {
                ManJianInfoBean.ConfigBean configBean = config.get(i);
                builder.append(context.getString(R.string.满减f, configBean.getOrder_amount(),
                        configBean.getCoupon_amount()));
                if (i < config.size() - 1) {
                    builder.append(",");
                }
            }
            return builder;
        }

        /**
         * With min_amount_type "1" it tests the discounted total plus packaging, otherwise the
         * original total plus packaging, against min_amount; Double.parseDouble throws on a null
         * or non-numeric min_amount.
         */
        private boolean isStartingPrice() {
            //实际价格可能与购物车中的价格不相同
            double totalAmount = "1".equals(shopDetail.min_amount_type) ? getShopCarTotalAmount() + getShopCarTotalPackagePrice()
                    : getOriginTotalPrice() + getShopCarTotalPackagePrice();
            return totalAmount >= Double.parseDouble(shopDetail.min_amount);
        }

        /**
         * Generic holder for two values of independent types.
         */
        private static class DoubleResult<T, V>{
            private T param1;
            private V param2;

            DoubleResult(T param1, V param2) {
                this.param1 = param1;
                this.param2 = param2;
            }

            public T getParam1() {
                return param1;
            }

            public void setParam1(T param1) {
                this.param1 = param1;
            }

            public V getParam2() {
                return param2;
            }

            public void setParam2(V param2) {
                this.param2 = param2;
            }
        }
    }

    /**
     * Pairs the tier the cart has reached with the tier after it in list order; either can be
     * null.
     */
    public static class ManJianConfigNode {
        private ManJianInfoBean.ConfigBean node;
        private ManJianInfoBean.ConfigBean nextNode;

        public ManJianConfigNode(ManJianInfoBean.ConfigBean node, ManJianInfoBean.ConfigBean nextNode) {
            this.node = node;
            this.nextNode = nextNode;
        }

        public ManJianInfoBean.ConfigBean getNode() {
            return node;
        }

        public ManJianInfoBean.ConfigBean getNextNode() {
            return nextNode;
        }

        /**
         * Coupon of the reached tier, or 0 when no tier is reached.
         */
        public double getManjianAmount() {
            if (this.node == null) {
                return 0;
            }
            return CommonUtilsKt.toDoubleValue(node.getCoupon_amount());
        }
    }

    /**
     * manJianConfigNode starts null and is filled in during run by computeDiscountAmount, then
     * read when building ShopCarInfo, so that order within run matters.
     */
    public static class ShopCarTask implements Runnable {
        private ShopDetail shopDetail;
        private OrderingPersonBean orderingPersonBean;
        private ManJianConfigNode manJianConfigNode;
        private Handler mainHandler;
        private ShopCarInfoCallBack shopCarInfoCallBack;

        ShopCarTask(ShopDetail shopDetail, OrderingPersonBean orderingPersonBean,
                    ShopCarInfoCallBack shopCarInfoCallBack, Handler mainHandler) {
            this.shopDetail = shopDetail;
            this.orderingPersonBean = orderingPersonBean;
            this.shopCarInfoCallBack = shopCarInfoCallBack;
            this.mainHandler = mainHandler;
        }

        public void setManJianConfigNode(ManJianConfigNode manJianConfigNode) {
            this.manJianConfigNode = manJianConfigNode;
        }

        @Override
        public void run() {
            // Loads the rows for this shop and ordering person on the worker thread.
            List<Commodity> commodityList = SaveCommodityUtils.getCommodityList(shopDetail.shop_id, orderingPersonBean.getOrderingPersonId());
            // An empty or null result yields an all-zero snapshot with no node; the ShopCarInfo
            // constructor turns a null list into an empty one.
            if (commodityList == null || commodityList.size() == 0) {
                //未找到数据，直接返回空数据
                ShopCarInfo shopCarInfo = new ShopCarInfo(0, 0, 0, commodityList,
                        0, 0, null, false, shopDetail, 0);
                mainHandler.post(() -> shopCarInfoCallBack.onSuccess(shopCarInfo));
                return;
            }

            // The quota string is turned into an int limit for SaveCommodityUtils, and every total
            // below is read from the list it returns rather than from the loaded one.
            commodityList = SaveCommodityUtils.caculateDiscountedPrice(commodityList, CommonUtilsKt.toIntValue(shopDetail.quota));
            double totalPrice = 0;
            double totalPackagePrice = 0;
            int commodityCount = 0;
            double originTotalPrice = 0;
            boolean hasDiscountProducts = false;
            double halfActivityTotalPrice = 0;
            for (Commodity commodity : commodityList) {
                commodityCount += commodity.getCount();
                originTotalPrice += commodity.getOldTotalPrice();
                // Packaging counts only for lines with a positive unit packaging fee; a line with
                // package_price 0 adds nothing even if its total is 3.
                double tempTotalPrice = commodity.getPackage_price() > 0 ? commodity.getTotalPackagePrice() : 0;
                totalPackagePrice += tempTotalPrice;
                totalPrice += commodity.getTotalPrice();
                //无法参与优惠的商品计算价格
                if ("1".equals(commodity.getIs_half())) {
                    halfActivityTotalPrice += commodity.getTotalPrice();
                }
                if (!hasDiscountProducts && "1".equals(commodity.getIs_discount())) {
                    hasDiscountProducts = true;
                }
            }

            // The tier base is total plus packaging minus the is_half sum, e.g. 40 + 4 − 10 = 34.
            double discountAmount = computeDiscountAmount(hasDiscountProducts, totalPrice + totalPackagePrice - halfActivityTotalPrice,
                    "1".equals(shopDetail.is_first), CommonUtilsKt.toDoubleValue(shopDetail.first_youhui),
                    (shopDetail.support != null && "1".equals(shopDetail.support.first_share)), shopDetail.manjian);

            // manJianConfigNode was set by computeDiscountAmount above and stays null when
            // discount products are present.
            ShopCarInfo shopCarInfo = new ShopCarInfo(totalPrice, commodityCount, totalPackagePrice, commodityList,
                    discountAmount, originTotalPrice, manJianConfigNode, hasDiscountProducts, shopDetail, halfActivityTotalPrice);
            mainHandler.post(() -> shopCarInfoCallBack.onSuccess(shopCarInfo));
        }

        /**
         * The tier lookup runs first, but discount products return 0 before the node is stored, so
         * ShopCarInfo then gets a null node and uses its discount-product branch.
         */
        private double computeDiscountAmount(boolean hasDiscountProducts, double totalPrice, boolean is_first,
                                             double firstYouHui, boolean isRefund, ManJianInfoBean manJianInfoBean) {
            double manJianAmount;
            ManJianConfigNode nodeConfig = getSuitableManJianAmount(totalPrice, manJianInfoBean);

            //含折扣商品时不参与满减
            if (hasDiscountProducts) {
                return 0;
            }
            if (nodeConfig == null) {
                manJianAmount = 0;
            } else {
                manJianAmount = nodeConfig.getManjianAmount();
            }
            // Stores the node on the task for run to pass into ShopCarInfo; a null node (no tiers)
            // is stored too.
            setManJianConfigNode(nodeConfig);
            return manJianAmount;
        }

        /**
         * 找到当前商品总价最适合的优惠价格
         */
        private ManJianConfigNode getSuitableManJianAmount(double totalPrice, ManJianInfoBean manJianInfoBean) {
            ManJianInfoBean.ConfigBean currentConfigNode = null;
            ManJianInfoBean.ConfigBean nextConfigNode = null;
            double tempAmount = 0;
            if (manJianInfoBean == null || manJianInfoBean.getConfig() == null || manJianInfoBean.getConfig().isEmpty()) {
                return null;
            }
            ArrayList<ManJianInfoBean.ConfigBean> config = manJianInfoBean.getConfig();
            int index = -1;
            for (int i = 0; i < config.size(); i++) {
                ManJianInfoBean.ConfigBean tempConfig = config.get(i);
                double orderAmount = CommonUtilsKt.toDoubleValue(tempConfig.getOrder_amount());
                if (orderAmount <= totalPrice) {
                    double couponAmount = CommonUtilsKt.toDoubleValue(tempConfig.getCoupon_amount());
                    if (couponAmount >= tempAmount) {
                        tempAmount = couponAmount;
                        index = i;
                    }
                }
            }

            if (index == -1) {
                //没有符合的配置价格，设置下一个即将达到的数值
                nextConfigNode = config.get(0);
            } else {
                currentConfigNode = config.get(index);
                if (index + 1 <= config.size() - 1) {
                    nextConfigNode = config.get(index + 1);
                }
            }
            return new ManJianConfigNode(currentConfigNode, nextConfigNode);
        }
    }
}
