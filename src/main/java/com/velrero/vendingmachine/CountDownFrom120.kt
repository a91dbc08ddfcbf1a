/*
 * Maps elapsed ticks to seconds left from 120: 0 gives 120, 120 gives 0.
 */
package com.velrero.vendingmachine

import io.reactivex.functions.Function

internal object CountDownFrom120 : Function<Long, Long> {
    override fun apply(it: Long): Long {
        return 120 - it
    }
}
