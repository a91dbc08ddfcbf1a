/*
 * LitePal-persisted cart line: each instance is one stored row with a product spec's identifiers,
 * display names, quantity and several prices. Extending DataSupport gives it save and query
 * support, and Serializable lets it go through Java serialization. Several flags are kept as
 * strings that the cart code compares with "1". copy builds an unsaved twin carrying every
 * declared field, which ShopCarOperator saves to insert fresh rows, and getOriginTotalPrice
 * derives the pre-discount line total from the unit price and the quantity.
 */
package com.velrero.vendingmachine.litepal;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class Commodity extends DataSupport implements Serializable
{
    private String shop_id;
    private String spec_id;
    private String product_id;
    /**
     * Unit price is kept as text, unlike oldprice, which is a double; no arithmetic in this class
     * reads it.
     */
    private String price;
    /**
     * Per-unit packaging fee; ShopCarTask adds this line's totalPackagePrice to the cart only when
     * this value is above zero, so a zero here drops the packaging total even if totalPackagePrice
     * is set.
     */
    private double package_price;
    private String shopcart_name;
    private String spec_name;
    private String spec_photo;
    private String is_spec;
    private int sale_sku;
    /**
     * Quantity of this line; ShopCarTask sums it into the cart's item count, and
     * getOriginTotalPrice multiplies it by oldprice.
     */
    private int count;
    private String typeId;
    private String attr_name;
    private double totalAmount;//记录商品总价格
    private double totalPackagePrice;
    private String is_must;
    private double oldprice;//原价
    /**
     * ShopCarTask compares this with "1"; a single line with "1" makes the whole cart skip
     * full-reduction tiers.
     */
    private String is_discount;//是否参与优惠
    private double diffprice;//二者差价
    /**
     * This is the amount ShopCarTask adds to the cart total, and the amount it sums separately for
     * lines whose is_half is "1".
     */
    private double totalPrice;//折扣后的商品总价
    private double oldTotalPrice;//折扣前的商品总价
    private String commodity_id;
    /**
     * Together with shop_id, this is the key that SaveCommodityUtils uses to load one ordering
     * person's cart; modifyCommoditiesToDefault passes "-1" as the replacement value.
     */
    private String orderingPersonId;
    private String cate_id;
    private String cat_id;
    private int start_selling;
    /**
     * "1" marks a line whose totalPrice ShopCarTask subtracts from the amount tested against
     * full-reduction tiers, while the line still counts in the cart total.
     */
    private String is_half;

    public String getIs_half() {
        return is_half;
    }

    public void setIs_half(String is_half) {
        this.is_half = is_half;
    }

    public int getStart_selling() {
        return start_selling;
    }

    public void setStart_selling(int start_selling) {
        this.start_selling = start_selling;
    }

    /**
     * Copies all 27 declared fields through their setters into a new instance; inherited
     * DataSupport state is not carried over, so saving the copy inserts a new row instead of
     * updating the row this instance was loaded from. String values are shared, which is harmless
     * because strings are immutable.
     */
    public Commodity copy(){
        Commodity commodity = new Commodity();
        commodity.setShop_id(shop_id);
        commodity.setSpec_id(spec_id);
        commodity.setProduct_id(product_id);
        commodity.setCommodity_id(commodity_id);
        commodity.setPrice(price);
        commodity.setPackage_price(package_price);
        commodity.setShopcart_name(shopcart_name);
        commodity.setSpec_name(spec_name);
        commodity.setAttr_name(attr_name);
        commodity.setSpec_photo(spec_photo);
        commodity.setIs_spec(is_spec);
        commodity.setSale_sku(sale_sku);
        commodity.setCount(count);
        commodity.setTypeId(typeId);
        commodity.setTotalAmount(totalAmount);
        commodity.setTotalPackagePrice(totalPackagePrice);
        commodity.setIs_must(is_must);
        commodity.setIs_discount(is_discount);
        commodity.setOldprice(oldprice);
        commodity.setDiffprice(diffprice);
        commodity.setTotalPrice(totalPrice);
        commodity.setOldTotalPrice(oldTotalPrice);
        commodity.setOrderingPersonId(orderingPersonId);
        commodity.setCate_id(cate_id);
        commodity.setCat_id(cat_id);
        commodity.setStart_selling(start_selling);
        commodity.setIs_half(is_half);
        return commodity;
    }

    /**
     * Recomputed on each call as oldprice times count, e.g. 12.5 × 3 = 37.5; this can differ from
     * the stored oldTotalPrice field, which is what ShopCarTask sums.
     */
    public double getOriginTotalPrice() {
        return getOldprice() * getCount();
    }

    public String getOrderingPersonId() {
        return orderingPersonId;
    }

    public void setOrderingPersonId(String orderingPersonId) {
        this.orderingPersonId = orderingPersonId;
    }

    public String getCate_id() {
        return cate_id;
    }

    public void setCate_id(String cate_id) {
        this.cate_id = cate_id;
    }

    public String getCat_id() {
        return cat_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getOldTotalPrice() {
        return oldTotalPrice;
    }

    public void setOldTotalPrice(double oldTotalPrice) {
        this.oldTotalPrice = oldTotalPrice;
    }

    public double getDiffprice() {
        return diffprice;
    }

    public void setDiffprice(double diffprice) {
        this.diffprice = diffprice;
    }

    public String getIs_discount() {
        return is_discount;
    }

    public void setIs_discount(String is_discount) {
        this.is_discount = is_discount;
    }

    public double getOldprice() {
        return oldprice;
    }

    public void setOldprice(double oldprice) {
        this.oldprice = oldprice;
    }

    public String getCommodity_id() {
        return commodity_id;
    }

    public void setCommodity_id(String commodity_id) {
        this.commodity_id = commodity_id;
    }

    public String getAttr_name() {
        return attr_name;
    }

    public void setAttr_name(String attr_name)
    {
        this.attr_name = attr_name;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId)
    {
        this.typeId = typeId;
    }

    /**
     * Returns a boxed Double built from the primitive field, so the result is never null;
     * getTotalPackagePrice and getPackage_price behave the same way.
     */
    public Double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount)
    {
        this.totalAmount = totalAmount;
    }

    public Double getTotalPackagePrice() {
        return totalPackagePrice;
    }

    public void setTotalPackagePrice(double totalPackagePrice)
    {
        this.totalPackagePrice = totalPackagePrice;
    }

    public String getShop_id()
    {

        return shop_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Double getPackage_price() {
        return package_price;
    }

    public void setPackage_price(double package_price) {
        this.package_price = package_price;
    }

    public String getShopcart_name() {
        return shopcart_name;
    }

    public void setShopcart_name(String shopcart_name) {
        this.shopcart_name = shopcart_name;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getSpec_photo() {
        return spec_photo;
    }

    public void setSpec_photo(String spec_photo) {
        this.spec_photo = spec_photo;
    }

    public String getIs_spec() {
        return is_spec;
    }

    public void setIs_spec(String is_spec) {
        this.is_spec = is_spec;
    }

    public int getSale_sku() {
        return sale_sku;
    }

    public void setSale_sku(int sale_sku) {
        this.sale_sku = sale_sku;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getIs_must() {
        return is_must;
    }

    public void setIs_must(String is_must){
        this.is_must = is_must;
    }
}
