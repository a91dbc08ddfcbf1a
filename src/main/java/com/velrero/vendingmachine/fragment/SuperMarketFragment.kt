package com.velrero.vendingmachine.fragment

import com.velrero.vendingmachine.model.CateNodeInfo
import com.velrero.vendingmachine.model.Data_WaiMai_ShopDetail
import com.velrero.vendingmachine.model.Goods
import com.velrero.vendingmachine.model.MarketProductsInfoBean
import com.zhy.view.flowlayout.TagFlowLayout

fun MarketProductsInfoBean.convertCate(): CateNodeInfo {
    return CateNodeInfo().also {
        it.cate_id = this.cate_id
        it.parent_id = this.parent_id
        it.title = this.title
        it.shop_id = this.shop_id
    }
}

fun TagFlowLayout.interceptClickEvent(position: Int) {
    // 点击新的item时避免点击事件重新触发
    val childCount = this.childCount
    for (index in 0 until childCount) {
        val childAt = this.getChildAt(index)
        childAt.isClickable = index != position
    }
}

fun convertProductForMarket(
    product: Data_WaiMai_ShopDetail.DetailEntity, cateTitle: String, shopName: String?,
): Goods {
    return Goods(product, product.product_id, cateTitle, -1).also {
        it.is_spec = product.is_spec
        it.price = product.price
        // 商品编号:sku
        it.product_id = product.product_id + ":0"
        it.productId = product.product_id
        it.sale_sku = product.sale_sku
        it.shop_id = product.shop_id
        it.spec_id = "0"
        it.pagePrice = product.package_price
        it.name = product.title
        it.title = cateTitle
        it.logo = product.photo
        it.typeId = product.cate_str
        // 是否是必点产品
        it.is_must = product.is_must
        it.shop_name = shopName
        it.is_discount = product.is_discount
        it.oldprice = product.oldprice
        it.cate_id = product.cate_id
        it.cat_id = product.cat_id
        it.unit = product.unit
        it.start_selling = product.start_selling
        it.is_half = product.is_half
        it.halflabel = product.halflabel
        it.chucan_time_label = product.chucan_time_label
        it.intro = product.intro
    }
}
