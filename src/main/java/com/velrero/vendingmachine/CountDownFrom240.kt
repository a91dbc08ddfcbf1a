package com.velrero.vendingmachine

import io.reactivex.functions.Function

/**
 * Tick 240 gives 0. Later ticks go negative.
 */
internal object CountDownFrom240 : Function<Long, Long> {
    // Seconds left out of a 240-second countdown
    override fun apply(it: Long): Long = 240 - it
}
