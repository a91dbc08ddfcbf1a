package com.velrero.vendingmachine.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品列表中的分类节点
 */
public class CateNodeInfo implements Serializable {
    /**
     * copyData starts as an empty list, never null, unless a caller replaces it.
     */
    public String cate_id;
    public String parent_id;
    public String title;
    public String shop_id;
    /** 该分类未排序的商品 */
    public ArrayList<Goods> copyData = new ArrayList<>();
    /** 排序方式：1 优惠，2 销量，3 不排序，4 价格升序，5 价格降序 */
    public int currentSortType;
}
