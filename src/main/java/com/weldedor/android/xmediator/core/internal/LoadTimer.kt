/*
 * Holds request, fill and fail counters plus optional delay and timeout durations, next to a start
 * timestamp taken at construction.
 */
package com.weldedor.android.xmediator.core.internal

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class LoadTimer(
    private val timeProvider: TimeProvider = ServiceLocator.getTimeProvider(),
) {
    /**
     * elapsedMillis returns the provider's current time, so this holds an absolute timestamp
     * rather than zero.
     */
    private val startTimeMillis = elapsedMillis()
    fun elapsedMillis(): Duration = timeProvider.currentTimeMillis().toDuration(DurationUnit.MILLISECONDS)

    var requestCount = 0
    var fillCount = 0
    var failCount = 0
    var delayDuration: Duration? = null
    var timeoutDuration: Duration? = null
}
