package com.velrero.vendingmachine

import io.reactivex.functions.Function

object ShopActivityInitCountDownClosure :Function<Long,Long>{
    override fun apply(t: Long): Long {
        return  120L-t
    }

}
