package com.velrero.vendingmachine.adapter

import com.velrero.vendingmachine.model.CateNodeInfo
import com.velrero.vendingmachine.model.Goods
import com.velrero.vendingmachine.utils.toDoubleValue
import com.velrero.vendingmachine.utils.toIntValue

fun CateNodeInfo.sortData(): ArrayList<Goods> {
    val comparator = getComparator(currentSortType) ?: return copyData
    val tempCopyData = ArrayList<Goods>().apply { addAll(copyData) }
    tempCopyData.sortWith(Comparator(comparator))
    return tempCopyData
}

fun getComparator(sortType: Int): ((Goods, Goods) -> Int)? {
    return when (sortType) {
        1 -> { a, b ->
            val priceA = a.diffprice.toDoubleValue()
            val priceB = b.diffprice.toDoubleValue()
            when {
                priceA > priceB -> -1
                priceA < priceB -> 1
                else -> 0
            }
        }
        2 -> { a, b ->
            val salesA = a.productsEntity.sales.toIntValue()
            val salesB = b.productsEntity.sales.toIntValue()
            -(salesA - salesB)
        }
        5 -> { a, b ->
            val priceA = a.price.toDoubleValue()
            val priceB = b.price.toDoubleValue()
            when {
                priceA > priceB -> -1
                priceA < priceB -> 1
                else -> 0
            }
        }
        4 -> { a, b ->
            val priceA = a.price.toDoubleValue()
            val priceB = b.price.toDoubleValue()
            when {
                priceA > priceB -> 1
                priceA < priceB -> -1
                else -> 0
            }
        }
        else -> null
    }
}
