/*
 * Keeps a shop's shopping cart as Commodity rows in a local LitePal table, where a row is found by
 * product_id plus shopcart_name and, with several people ordering, by orderingpersonid, which is
 * "-1" when no person is named. Adding goes through addCommodity: an existing row is raised by
 * modifyCommodityNum after a stock check against the shop-wide count, and a new row is built from
 * the Goods. Removing goes through removeCommodity or minusCommodity to deleteCommodity, which
 * clears the shop once its counts sum to 0. Discount pricing sorts rows by diffprice, highest
 * first, and passes a purchase limit from row to row; units beyond the limit are charged at
 * oldprice. Apart from the database, state lives only in the static quota map and in Api.quta.
 */
package com.velrero.vendingmachine.utils;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velrero.vendingmachine.R;
import com.velrero.vendingmachine.litepal.Commodity;
import com.velrero.vendingmachine.model.Goods;
import com.velrero.vendingmachine.model.OrderingPersonBean;
import com.velrero.vendingmachine.model.ShopDetail;
import com.velrero.vendingmachine.net.Api;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SaveCommodityUtils {
    /**
     * Process-wide map from shop_id to that shop's quota string, created lazily on the first
     * addShopInfo(ShopDetail) call; blank quotas are never stored, and getXianGou reads Api.quta
     * rather than this map.
     */
    private static HashMap<String, String> xiangouCountofShop = null;

    //获取限购的数量
    public static int getXianGou(String id) {
        // The id argument plays no part: the limit comes from the shared Api.quta string, and an
        // empty value, "0", or anything that converts to 0 all mean unlimited, returned as
        // Integer.MAX_VALUE; "3" gives 3.
        String quta = Api.quta;
        if (TextUtils.isEmpty(quta)) return Integer.MAX_VALUE;
        if ("0".equals(quta)) return Integer.MAX_VALUE;
        final int i = CommonUtilsKt.toIntValue(quta);
        return i==0?Integer.MAX_VALUE:i;
    }

    /**
     * Does nothing with the goods and always returns false; both addCommodity overloads call it
     * when their row list is empty and ignore the result.
     */
    public static boolean addShopInfo(Goods info){return false;}
    public static void addShopInfo(ShopDetail shopDetail) {
        if (shopDetail == null) return;
        if (xiangouCountofShop == null) xiangouCountofShop = new HashMap<>();
        if (!TextUtils.isEmpty(shopDetail.quota)) {
            xiangouCountofShop.put(shopDetail.shop_id, shopDetail.quota);
        }
    }

    private static boolean modifyCommodityNum(Commodity com) {
        // Expects at least one row for this cart name and product, since an empty result makes
        // get(0) throw; only the first match is read, but the update below rewrites every matching
        // row.
        Commodity result = DataSupport.where("shopcart_name = ?and product_id=?",com.getShopcart_name(),com.getProduct_id()).find(Commodity.class).get(0);
        // Compares sale_sku with the count of this product over every row of the shop, all carts
        // included; with sale_sku 5 and 5 already in the cart the add is refused and false
        // returned.
        if (result.getSale_sku() <= getGoodsNum(result.getShop_id(), result.getProduct_id())) {
            ToastUtil.show("库存不足");
            return false;
        }
        // Totals are computed from count + 1 before the count itself is raised, using the price
        // and package price of the passed commodity rather than the stored row; count 2 and price
        // "4.5" give totalAmount 13.5. Double.parseDouble throws on a non-numeric price.
        result.setTotalAmount((result.getCount() + 1) * Double.parseDouble(com.getPrice()));
        result.setTotalPackagePrice((result.getCount() + 1) * com.getPackage_price());
        result.setCount(result.getCount() + 1);
        result.updateAll("product_id=? and shopcart_name=?", com.getProduct_id(), com.getShopcart_name());
        // Returns whether the loaded row counts as saved, not how many rows updateAll changed.
        return result.isSaved();
    }

    public static boolean addExistedCommodity(Commodity commodity) {
        //优惠商品
        if ("1".equals(commodity.getIs_discount())) SaveCommodityUtils.checkDiscountGoodsAmount(commodity.getShop_id());
        // The discount check before this line only shows a warning when the quota is already used
        // up; the add still goes ahead, and units beyond the quota are priced at oldprice by the
        // discount calculation.
        return modifyCommodityNum(commodity);
    }


    public static void clearShopCart(String shopID) {
        // Deletes every row of the shop, whatever the cart name or ordering person.
        DataSupport.deleteAll(Commodity.class, "shop_id = ?", shopID);
    }

    public static void clearAllShopCart() {
        DataSupport.deleteAll(Commodity.class);
    }

    /**
     * 彻底删除该商品
     */
    public static int deleteCommodity(Commodity commodity) {
        int ret = DataSupport.deleteAll(Commodity.class, "product_id=? and shopcart_name=?", commodity.getProduct_id(), commodity.getShopcart_name());
        // Cleanup runs only after exactly one row was deleted: when the shop's remaining counts
        // sum to 0, any leftover rows of that shop go too. The raw delete count is returned, so
        // several matching rows give a value above 1.
        if (ret == 1) {
            if (getShopCartCommCount(commodity.getShop_id()) == 0) clearShopCart(commodity.getShop_id());
        }
        return ret;
    }

    public static List<Commodity> getCommodityList(String shopId) {
        return DataSupport.where("shop_id = ?", shopId).find(Commodity.class);
    }

    public static List<Commodity> getCommodityList(String shopId, String orderingPersonId) {
        // Neither argument reaches the query, so every Commodity row in the table is returned, of
        // all shops and persons; addCommodity then matches rows on cart name, product id and
        // person.
        return DataSupport.findAll(Commodity.class);
    }

    public static List<Commodity> getCommodityList(String shopId, String comId, String orderingPersonId) {
        // One person's rows for a single product in a shop; updateGoodsInfo uses this.
        return DataSupport.where("shop_id = ? and product_id = ? and orderingPersonId = ?", shopId, comId, orderingPersonId).find(Commodity.class);
    }

    public static List<Commodity> caculateDiscountedPrice(List<Commodity> list, int xiangou) {
        // A limit of 0 means unlimited. The list is sorted in place and returned, so list1 and
        // list are the same object and the caller gets its list back reordered by diffprice,
        // highest first.
        if (xiangou == 0) xiangou = Integer.MAX_VALUE;
        List<Commodity> list1 = sortCommodityList(list);
        for (int i = 0; i < list1.size(); i++) {
            Commodity commodity = list1.get(i);
            // The remaining quota is passed from row to row: each call takes what earlier rows
            // left and returns the rest.
            MethodResult<Double, Integer> result = getCommodityPriceAfterDiscount(commodity, xiangou);
            commodity.setTotalPrice(result.getV());
            commodity.setOldTotalPrice(commodity.getCount()*commodity.getOldprice());
            // For half-price rows this total replaces the discount result: count × oldprice less
            // half of one oldprice when more than one unit is taken. Oldprice 10 and count 3 give
            // 30 − 5 = 25; count 1 gives 10. The quota used by the call above still counts.
            if("1".equals(commodity.getIs_half())){
                double totalPrice = commodity.getOldTotalPrice()-(commodity.getCount()>1?commodity.getOldprice()/2: 0);
                commodity.setTotalPrice(totalPrice);
            }
            xiangou = result.getT();
        }
        return list;
    }

    private static List<Commodity> sortCommodityList(List<Commodity> list) {
        // Sorts by diffprice from highest to lowest, so in the discount pass limited units go
        // first to the rows with the largest diffprice; equal values compare as 0, and
        // Collections.sort keeps their order.
        Collections.sort(list, (lhs, rhs) -> {
            if (lhs.getDiffprice() > rhs.getDiffprice()) {
                return -1;
            } else if (lhs.getDiffprice() < rhs.getDiffprice()) {
                return 1;
            }
            return 0;
        });
        return list;
    }

    public static List<Commodity> getSortedCommodityList(String shopID) {
        // Same ordering as sortCommodityList, but done in the database query.
        return DataSupport.where("shop_id = ?", shopID).order("diffprice desc").find(Commodity.class);
    }



    public static int getDiscountGoodsAmount(String shopID) {
        // Sums count over the shop's rows whose is_discount is exactly "1".
        return DataSupport.where("shop_id = ? and is_discount=?", shopID, "1").sum(Commodity.class, "count", Integer.class);
    }

    private static void checkDiscountGoodsAmount(String shopID) {
        // The shop id goes to getXianGou, which ignores it.
        int widthMax = SaveCommodityUtils.getXianGou(shopID);
        int amount = SaveCommodityUtils.getDiscountGoodsAmount(shopID);
        // Warns once the discounted units already in the cart reach the limit, because the unit
        // about to be added would exceed it. A limit of 3 with 3 in the cart gives 2 < 3, so the
        // toast shows; with 2 in the cart nothing shows. With an unlimited value, MAX_VALUE − 1
        // cannot overflow.
        if (widthMax - 1 < amount) ToastUtil.show(R.string.超出限购的部分按照原价计算);
    }

    @Deprecated
    public static boolean addCommodity(Goods info, String atrr, String shopcartname) {
        // Only this shop's rows are scanned for an existing entry with the same cart name and
        // product.
        List<Commodity> listCom = getCommodityList(info.shop_id);
        //优惠商品
        if ("1".equals(info.is_discount)) SaveCommodityUtils.checkDiscountGoodsAmount(info.shop_id);
        if (listCom.size() == 0) addShopInfo(info);
        for (Commodity com : listCom) {
            if (com.getShopcart_name().equals(shopcartname)) {
                if (com.getProduct_id().equals(info.getProduct_id())) {
                    // The fresh stock figure is written to every row of this product and cart
                    // before modifyCommodityNum reloads the row and checks it.
                    com.setSale_sku(info.sale_sku);
                    com.updateAll("product_id=? and shopcart_name=?",
                            com.getProduct_id(), com.getShopcart_name());
                    return modifyCommodityNum(com);
                }
            }
        }
        // With zero stock and no matching row, removeCommodity is asked to decrement, matching by
        // cart name and product id only; then a change notice is shown and false returned.
        if (info.sale_sku == 0) {//商品库存为0时
            removeCommodity(info, shopcartname);
            ToastUtil.show(info.name+"在购物车中的数量发生变化");
            return false;
        } else {
            // A new row starts at count 1, with totals equal to one unit's price and package
            // price; pagePrice goes through Double.parseDouble, so a null or non-numeric value
            // throws before saving.
            Commodity newAdd = new Commodity();
            newAdd.setShop_id(info.shop_id);
            newAdd.setSpec_id(info.spec_id);
            newAdd.setProduct_id(info.getProduct_id());
            newAdd.setCommodity_id(info.productId);
            newAdd.setPrice(info.price);
            newAdd.setPackage_price(Double.parseDouble(info.pagePrice));
            newAdd.setSpec_photo(info.logo);
            newAdd.setSpec_name(info.name);
            newAdd.setAttr_name(atrr);
            newAdd.setShopcart_name(shopcartname);
            newAdd.setIs_spec(info.is_spec);
            newAdd.setSale_sku(info.sale_sku);
            newAdd.setIs_must(info.getIs_must());
            newAdd.setIs_discount(info.is_discount);
            newAdd.setOldprice(CommonUtilsKt.toDoubleValue(info.oldprice));
            newAdd.setDiffprice(CommonUtilsKt.toDoubleValue(info.diffprice));
            newAdd.setTotalAmount(CommonUtilsKt.toDoubleValue(info.price));
            newAdd.setTotalPackagePrice(CommonUtilsKt.toDoubleValue(info.pagePrice));
            newAdd.setCount(1);
            newAdd.save();
            return newAdd.isSaved();
        }
    }

    public static boolean addCommodity(Goods goods, String attr, String shopcartname, String orderingPersonId) {
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        // A blank person id has become "-1" on the line above, so single-person carts still store
        // and match a concrete id.
        List<Commodity> listCom = getCommodityList(goods.shop_id, orderingPersonId);
        //优惠商品
        if ("1".equals(goods.is_discount)) SaveCommodityUtils.checkDiscountGoodsAmount(goods.shop_id);
        if (listCom.size() == 0) addShopInfo(goods);
        // The list spans the whole table, so a match depends on cart name, product id and person
        // id; the shop id is not compared here.
        for (Commodity com : listCom) {
            if (com.getShopcart_name().equals(shopcartname)) {
                if (com.getProduct_id().equals(goods.getProduct_id()) && com.getOrderingPersonId().equals(orderingPersonId)) {
                    // 更新库存与起订量
                    ContentValues values = new ContentValues();
                    // Stock and minimum order quantity are refreshed on every row of this product
                    // and cart, across all persons, so modifyCommodityNum checks against current
                    // values.
                    values.put("sale_sku", goods.sale_sku);
                    values.put("start_selling", goods.getStart_selling());
                    DataSupport.updateAll(Commodity.class, values, "product_id=? and shopcart_name=?",
                            com.getProduct_id(), com.getShopcart_name());
                    return modifyCommodityNum(com, orderingPersonId);
                }
            }
        }
        // A new row needs stock for at least the minimum order quantity, because
        // buildCommodityByGoods starts it at that count; start_selling 6 with sale_sku 4 is
        // refused.
        if (goods.sale_sku < goods.getStart_selling()) {//商品库存小于起订量时
            ToastUtil.show(R.string.库存不足);
            return false;
        }
        if (goods.sale_sku == 0) {//商品库存为0时
            removeCommodity(goods, shopcartname);
            ToastUtil.show(goods.name+"在购物车中的数量发生变化");
            return false;
        } else {
            // Attribute, cart name and person are set after building because buildCommodityByGoods
            // knows only the goods.
            Commodity newAdd = buildCommodityByGoods(goods);
            newAdd.setAttr_name(attr);
            newAdd.setShopcart_name(shopcartname);
            newAdd.setOrderingPersonId(orderingPersonId);
            newAdd.save();
            return newAdd.isSaved();
        }
    }

    /***
     * 更新购物车中该商品的信息
     * @param goods
     * @param orderingPersonId
     */
    public static void updateGoodsInfo(Goods goods, String orderingPersonId) {
        // Each matching row is then updated by product and cart name only, so other persons' rows
        // with the same product and cart get the same values.
        List<Commodity> list = getCommodityList(goods.shop_id, goods.getProduct_id(), orderingPersonId);
        for (Commodity com : list) {
            ContentValues values = buildlUpdateInfo(goods, com);
            DataSupport.updateAll(Commodity.class, values,
                    "product_id=? and shopcart_name=?", com.getProduct_id(), com.getShopcart_name());
        }
    }

    private static ContentValues buildlUpdateInfo(Goods goods,Commodity commodity) {
        // Only the listed columns are written; count, start_selling, is_discount, is_half and the
        // key columns keep their stored values. Totals are rebuilt from the new price times the
        // row's current count: price "12.5" and count 2 give totalAmount 25.0.
        ContentValues values = new ContentValues();
        values.put("price", goods.price);
        values.put("package_price", CommonUtilsKt.toDoubleValue(goods.pagePrice));
        values.put("spec_photo", goods.logo);
        values.put("spec_name", goods.name);
        values.put("is_spec", goods.is_spec);
        values.put("sale_sku", goods.sale_sku);
        values.put("is_must", goods.getIs_must());
        values.put("oldprice", CommonUtilsKt.toDoubleValue(goods.oldprice));
        values.put("diffprice", CommonUtilsKt.toDoubleValue(goods.diffprice));
        values.put("totalAmount", CommonUtilsKt.toDoubleValue(goods.price)*commodity.getCount());
        values.put("totalPackagePrice", CommonUtilsKt.toDoubleValue(goods.pagePrice)*commodity.getCount());
        values.put("cate_id", goods.getCate_id());
        values.put("cat_id", goods.getCat_id());
        return values;
    }

    public static void clearShopCart(String shopID, OrderingPersonBean bean) {
        // With multi-person ordering only the given person's rows in the shop are deleted; a null
        // bean or single-person mode clears the whole shop.
        if (bean != null && bean.isMutiPersonOrdering()) {//支持多人定餐&&非空
            cleanShopCarForOrderingPersonId(shopID, bean.getOrderingPersonId());
        } else {
            clearShopCart(shopID);
        }
    }


    public static void deleteAllCommodities(String shopID) {
        // Same delete as clearShopCart(String).
        DataSupport.deleteAll(Commodity.class, "shop_id = ?", shopID);
    }

    private static boolean modifyCommodityNum(Commodity com, String commodityOrderingPersonId) {
        //根据shopcart与产品id和orderingPersonId找到要修改的商品
        List<Commodity> result = DataSupport.where("shopcart_name = ? and product_id=? and orderingpersonid = ?",
                com.getShopcart_name(), com.getProduct_id(), commodityOrderingPersonId).find(Commodity.class);
        Commodity commodity = result.get(0);
        // The stock limit is checked against the shop-wide count of this product, summed over all
        // carts and persons.
        int num = getGoodsNum(commodity.getShop_id(), commodity.getProduct_id());//购物车中该商品的总数量
        if (commodity.getSale_sku() <= num) {
            ToastUtil.show("库存不足");
            return false;
        }
        // A row below the minimum order quantity jumps by that whole quantity; otherwise it grows
        // by one. With start_selling 5, count 2 becomes 7 and count 5 becomes 6.
        if(commodity.getStart_selling()>commodity.getCount()){//第一次添加
            commodity.setCount(commodity.getCount() + commodity.getStart_selling());//起订量
        }else {//第2,3,4...次添加
            commodity.setCount(commodity.getCount() + 1);
        }
        // Totals use the count just set and the price and package price of the passed commodity;
        // the update is limited to this person's rows.
        commodity.setTotalAmount(commodity.getCount() * Double.parseDouble(com.getPrice()));
        commodity.setTotalPackagePrice(commodity.getCount() * com.getPackage_price());
        commodity.updateAll("product_id=? and shopcart_name=? and orderingpersonid=?", com.getProduct_id(), com.getShopcart_name(), commodityOrderingPersonId);
        return commodity.isSaved();
    }

    private static Commodity buildCommodityByGoods(Goods goods) {
        Commodity commodity = new Commodity();
        commodity.setShop_id(goods.shop_id);
        commodity.setSpec_id(goods.spec_id);
        commodity.setProduct_id(goods.getProduct_id());
        commodity.setCommodity_id(goods.productId);
        commodity.setPrice(goods.price);
        commodity.setPackage_price(Double.parseDouble(goods.pagePrice));
        commodity.setSpec_photo(goods.logo);
        commodity.setSpec_name(goods.name);
        commodity.setIs_spec(goods.is_spec);
        commodity.setSale_sku(goods.sale_sku);
        commodity.setIs_must(goods.getIs_must());
        commodity.setIs_discount(goods.is_discount);
        commodity.setOldprice(CommonUtilsKt.toDoubleValue(goods.oldprice));
        commodity.setDiffprice(CommonUtilsKt.toDoubleValue(goods.diffprice));
        // Double.parseDouble on price and pagePrice throws on null or non-numeric input.
        commodity.setTotalAmount(Double.parseDouble(goods.price));
        commodity.setTotalPackagePrice(Double.parseDouble(goods.pagePrice));
        //第一次添加时数量,若起批量为1,数量为1,若起批量大于1,数量为起批量数
        if(goods.getStart_selling()>1){//起批量大于1
            // start_selling 6 gives a starting count of 6; a value of 1, 0 or below gives 1.
            commodity.setCount(goods.getStart_selling());
        }else {
            commodity.setCount(1);
        }
        commodity.setCate_id(goods.getCate_id());
        commodity.setCat_id(goods.getCat_id());
        // start_selling is stored so that modifyCommodityNum and minusCommodity can enforce the
        // minimum later.
        commodity.setStart_selling(goods.getStart_selling());
        commodity.setIs_half(goods.getIs_half());
        return commodity;
    }

    public static int getMarketGoodsCountByCateId(String shopID, String cateid) {
        int total = 0;
        // Only cate_id and count are loaded, so the other fields of these objects keep their
        // defaults and must not be used.
        List<Commodity> list = DataSupport.select("cate_id", "count").where("shop_id = ? and cate_id=?", shopID, cateid).find(Commodity.class);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                total += list.get(i).getCount();
            }
        }
        return total;
    }

    /**
     * 删除或减去
     */
    public static boolean removeCommodity(Goods goods, String shopcartname) {
        //根据shopcart与产品id找到要修改的单条商品数据
        List<Commodity> result = DataSupport.where("shopcart_name = ?and product_id=?",
                shopcartname, goods.getProduct_id()).find(Commodity.class);
        // Takes the first row matching cart name and product id, from any shop or person.
        if (result != null && result.size() > 0) {
            Commodity com = result.get(0);
            int count = com.getCount() - 1;
            // Reaching zero deletes the row through deleteCommodity, and true is returned only if
            // exactly one row was deleted.
            if (count == 0) {//如果删无可删,从数据库删除该商品
                return deleteCommodity(com) == 1;
            } else {
                // Totals are recomputed from goods.price and goods.pagePrice, so both must be
                // numeric strings; the new count is written to every row of this product and cart.
                com.setTotalAmount(count * Double.parseDouble(goods.price));
                com.setTotalPackagePrice(count * Double.parseDouble(goods.pagePrice));
                com.setCount(count);
                com.updateAll("product_id=? and shopcart_name=?", goods.getProduct_id(), shopcartname);
                return com.isSaved();
            }
        }
        return false;
    }

    public static boolean removeExistedCommodity(Commodity commodity) {
        // A throwaway Goods carries only the fields removeCommodity reads: product id, price, and
        // the package price as text, so 1.5 becomes "1.5" and parses back to 1.5.
        Goods goods = new Goods();
        goods.setProduct_id(commodity.getProduct_id());
        goods.setPrice(commodity.getPrice());
        goods.setPagePrice(String.valueOf(commodity.getPackage_price()));
        return removeCommodity(goods, commodity.getShopcart_name());
    }



    public static int getShopCartCommCount(String shopID) {
        // Counts every row of the shop across all carts and persons; deleteCommodity uses the zero
        // result to decide whether to clear the shop.
        List<Commodity> list = getCommodityList(shopID);
        int count = 0;
        if (list != null && list.size() > 0) {
            for (Commodity com : list) {
                count += com.getCount();
            }
        }
        return count;
    }


    public static double getShopCartTotalAmount(String shopID) {
        // Sums the stored totalAmount values, which are full price × count with no quota or
        // half-price handling.
        List<Commodity> list = getCommodityList(shopID);
        double amount = 0;
        if (list != null && list.size() > 0) {
            for (Commodity com : list) {
                amount += com.getTotalAmount();
            }
        }
        return amount;
    }

    public static double getShopCartTotalAmountAfterDiscount(String shopId, int xiangou) {
        // Rows arrive with the highest diffprice first, so they use the quota before others. With
        // limit 3, A sorted first (count 2, price 8, oldprice 10) costs 16 and leaves 1; B (count
        // 2, price 5, oldprice 7) costs 5 + 7 = 12; total 28. is_half plays no part here.
        List<Commodity> list = SaveCommodityUtils.getSortedCommodityList(shopId);
        if (list == null || list.size() == 0) return 0;
        double amount = 0;
        if (xiangou == 0) xiangou = Integer.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            MethodResult<Double, Integer> result = SaveCommodityUtils.getCommodityPriceAfterDiscount(list.get(i), xiangou);
            amount += result.getV();
            xiangou = result.getT();
        }
        return amount;
    }


    /**
     * Pair of a computed value v and a second value t; in this file v is a price total and t is
     * the discount quota left after it.
     */
    static class MethodResult<V, T> {
        private V v;
        private T t;

        public MethodResult(V v, T t) {
            this.v = v;
            this.t = t;
        }

        public V getV() {
            return this.v;
        }

        public void setV(V v) {
            this.v = v;
        }

        public T getT() {
            return this.t;
        }

        public void setT(T t) {
            this.t = t;
        }
    }

    private static MethodResult<Double, Integer> getCommodityPriceAfterDiscount(Commodity commodity, Integer xiangou) {
        double total = 0;
        // With price 8, oldprice 10 and count 5, a quota of 6 gives 40 and leaves 1, while a quota
        // of 3 gives 24 + 20 = 44 and leaves 0.
        int count = commodity.getCount();
        final double price = CommonUtilsKt.toDoubleValue(commodity.getPrice());
        final double oldPrice = commodity.getOldprice();
        // Only the exact string "0" takes the full-price path; "1", null or any other value is
        // priced as a discount item. Non-discount rows leave the quota untouched.
        if ("0".equals(commodity.getIs_discount())) {
            /*
            * 判断商品是否是优惠商品，如果不是则返回商品购买数量*商品原有价格
            * */
            return new MethodResult<Double, Integer>(oldPrice * count, xiangou);
        } else {
            /*
            * 计算优惠商品的花费
            * */
            if (xiangou >= count) {/*如果没有超过限购数量，就已该商品的购买数量*优惠价格*/
                total += price * count;
                xiangou = xiangou - count;
            } else {/*否则，就按照剩余的限购数量*优惠价格并将限购数量置为0*/
                total += price * xiangou;
                /*购买数量-限购数量的商品按照原有价格计算*/
                total += oldPrice * (count - xiangou);
                xiangou = 0;
            }
            return new MethodResult<Double, Integer>(total, xiangou);
        }
    }

    //获取此商铺购物车的打包费总计
    public static double getShopCartPagePrices(String shopID) {
        double packagePrices = 0;
        // Loads only totalPackagePrice, and only for rows whose package_price is above 0, so rows
        // without a package fee are left out by the query.
        List<Commodity> commodityList = DataSupport.select("totalPackagePrice")
                .where("package_price > ? and shop_id = ?", "0", shopID)
                .find(Commodity.class);
        if (commodityList != null && commodityList.size() > 0) {
            for (Commodity commodity : commodityList) {
                packagePrices += commodity.getTotalPackagePrice();
            }
        }
        return packagePrices;
    }


    //根据商铺号获取购物车里该商品数量
    public static int getTotalGoodNum(String shopID, String product_id) {
        int total = 0;
        // Filters on commodity_id, which addCommodity fills from goods.productId, not on
        // product_id as getGoodsNum does, despite the parameter name.
        List<Commodity> list = DataSupport.select("count").where("commodity_id = ? and shop_id = ?", product_id, shopID).find(Commodity.class);
        if (list != null && list.size() > 0) {
            for (Commodity com : list) {
                total += com.getCount();
            }
        }
        return total;
    }

    public static int getGoodsNum(String shopID, String product_id) {
        int total = 0;
        // Counts this product in the shop over all carts and persons; both modifyCommodityNum
        // overloads compare stock against this sum.
        List<Commodity> list = DataSupport.select("count").where("product_id = ? and shop_id = ?", product_id, shopID).find(Commodity.class);
        if (list != null && list.size() > 0) {
            for (Commodity com : list) {
                total += com.getCount();
            }
        }
        return total;
    }


    public static int getCommodityCount(String product_id, String shopcartname) {
        // A blank cart name returns 0 without querying; otherwise the first matching row's count
        // is returned, from any shop or person.
        if (!TextUtils.isEmpty(shopcartname)) {
            List<Commodity> comlist = DataSupport.where("shopcart_name = ? and product_id=?",
                    shopcartname, product_id).find(Commodity.class);
            if (comlist != null && comlist.size() > 0) return comlist.get(0).getCount();
        }
        return 0;
    }


    public static int getShopCartCommCount(String shopID, String orderingPersonId) {
        // Blank ids become "-1", so single-person rows are counted.
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        List<Commodity> list = DataSupport.where("shop_id = ? and orderingpersonid = ?", shopID, orderingPersonId).find(Commodity.class);
        int count = 0;
        if (list != null && list.size() > 0) {
            for (Commodity com : list) {
                count += com.getCount();
            }
        }
        return count;
    }


    public static void modifyCommodity(Commodity commodity, Goods goods) {
        // Only the price changes, and it goes to every row of this product and cart; stored totals
        // stay as they were until a later count change or updateGoodsInfo recomputes them.
        commodity.setPrice(goods.price);
        commodity.updateAll("product_id=? and shopcart_name=?",
                commodity.getProduct_id(), commodity.getShopcart_name());
    }

    public static boolean getMustHaveProduct(String shopId) {
        // True as soon as any row of the shop has is_must "1".
        List<Commodity> comlist = DataSupport.where("is_must =?and shop_id =?",
                "1", shopId).find(Commodity.class);
        if (comlist != null && comlist.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int updateOrderingPersonId(String shopId, String oldId, String newId) {
        ContentValues values = new ContentValues();
        // Moves rows from one person id to another and returns how many changed; neither id gets
        // the "-1" substitution, so blank ids match literally.
        values.put("orderingpersonid", newId);
        return DataSupport.updateAll(Commodity.class, values,
                "shop_id =? and orderingpersonid=?", shopId, oldId);
    }

    public static int cleanShopCarForOrderingPersonId(String shopId, String orderingPersonId) {
        // The id is used as given, without the "-1" substitution.
        return DataSupport.deleteAll(Commodity.class, "shop_id =? and orderingpersonid=?", shopId, orderingPersonId);
    }


    public static boolean minusExistedCommodity(Commodity commodity, String orderingPersonId) {
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        // Same throwaway Goods as in removeExistedCommodity, passed to the person-aware
        // minusCommodity.
        Goods goods = new Goods();
        goods.setProduct_id(commodity.getProduct_id());
        goods.setPrice(commodity.getPrice());//商品价格
        goods.setPagePrice(String.valueOf(commodity.getPackage_price()));//打包价格
        return minusCommodity(goods, commodity.getShopcart_name(), orderingPersonId);
    }

    public static boolean addExistedCommodity(Commodity commodity, String orderingPersonId) {
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        // Same quota warning as the single-person overload, then the person-aware count update.
        if ("1".equals(commodity.getIs_discount())) checkDiscountGoodsAmount(commodity.getShop_id());
        return modifyCommodityNum(commodity, orderingPersonId);
    }

    public static int getCommodityCount(String productId, String shopcartname, String orderingPersonId) {
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        // Like getCommodityCount(String, String), but restricted to one person's row.
        if (!TextUtils.isEmpty(shopcartname)) {
            List<Commodity> comlist = DataSupport.where("shopcart_name = ? and product_id=? and orderingpersonid=?",
                    shopcartname, productId, orderingPersonId).find(Commodity.class);
            if (comlist != null && comlist.size() > 0) return comlist.get(0).getCount();
        }
        return 0;
    }

    public static int getGoodsNum(String shopId, String productId, String orderingPersonId) {//获取指定产品ID数量
        // Person-scoped version of getGoodsNum.
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        int total = 0;
        List<Commodity> list = DataSupport.select("count")
                .where("product_id = ? and shop_id = ? and orderingpersonid=?", productId, shopId, orderingPersonId)
                .find(Commodity.class);
        if (list != null && list.size() > 0) {
            for (Commodity com : list) {
                total += com.getCount();
            }
        }
        return total;
    }

    public static int getTotalGoodNum(String shopId, String productId, String orderingPersonId) {
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        int total = 0;
        // Person-scoped version of getTotalGoodNum, again matched on commodity_id.
        List<Commodity> list = DataSupport.select("count")
                .where("commodity_id = ? and shop_id = ? and orderingpersonid=?", productId, shopId, orderingPersonId)
                .find(Commodity.class);
        if (list != null && list.size() > 0) {
            for (Commodity com : list) {
                total += com.getCount();
            }
        }
        return total;
    }

    public static boolean minusCommodity(Goods goods, String shopcartname, String orderingPersonId) {
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        // Despite its name, this flag is true both when a row was deleted and when a decrement was
        // saved; false means no row matched or the delete did not remove exactly one row.
        boolean deleted = false;
        //根据shopcart与产品id找到要修改的单条商品数据
        List<Commodity> result = DataSupport.where("shopcart_name = ? and product_id=? and orderingpersonid=?",
                shopcartname, goods.getProduct_id(), orderingPersonId).find(Commodity.class);
        if (result != null && result.size() > 0) {
            Commodity com = result.get(0);
            int count = com.getCount() - 1;
            // A row at or below its minimum order quantity is removed completely instead of
            // dropping under it. With start_selling 5, count 5 deletes the row and count 6 becomes
            // 5; with start_selling 0, count 1 deletes because the count reaches 0.
            if (count == 0 || com.getCount()<=com.getStart_selling()) {//如果删无可删,或者当前商品数量小于等于起订量,清除
                // The row's own person id equals the normalized id it was queried with.
                deleted = deleteCommodity(com,com.getOrderingPersonId()) == 1;
            } else {
                // Totals use goods.price and goods.pagePrice, which must parse as numbers.
                com.setTotalAmount(count * Double.parseDouble(goods.price));
                com.setTotalPackagePrice(count * Double.parseDouble(goods.pagePrice));
                com.setCount(count);
                com.updateAll("product_id=? and shopcart_name=? and orderingpersonid=?",
                        goods.getProduct_id(), shopcartname, orderingPersonId);
                deleted = com.isSaved();
            }
        }
        return deleted;
    }

    //删除指定点餐人的该商品
    public static int deleteCommodity(Commodity com, String orderingPersonId) {
        orderingPersonId = validateOrderingPersonId(orderingPersonId);
        // Deletes only this person's row, but the follow-up zero test counts the whole shop, so
        // other persons' items keep it from clearing; when the total is 0, clearShopCart removes
        // any remaining rows of that shop for every person.
        int ret = DataSupport.deleteAll(Commodity.class, "product_id=? and shopcart_name=? and orderingpersonid=?",
                com.getProduct_id(), com.getShopcart_name(), orderingPersonId);
        if (ret == 1) {
            if (getShopCartCommCount(com.getShop_id()) == 0) clearShopCart(com.getShop_id());
        }
        return ret;
    }

    public static int deleteCommodity(String shopId, String productId) {
        // Removes every row of the shop whose commodity_id matches, across carts and persons, and
        // returns the number deleted.
        return DataSupport.deleteAll(Commodity.class, "commodity_id=? and shop_id=? ",
                productId, shopId);
    }

    private static String validateOrderingPersonId(String orderingPersonId){
        // A null or empty id becomes the "-1" marker used for rows without a named ordering
        // person.
        if (TextUtils.isEmpty(orderingPersonId)) {
            orderingPersonId = "-1";
        }
        return orderingPersonId;
    }

    private static String getTypeId(Goods goods) {
        String typeId = "";
        return typeId;
    }
}
