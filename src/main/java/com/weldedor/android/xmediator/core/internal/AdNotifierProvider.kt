/*
 * Creates a ShowSession from a waterfall result provider, sharing this provider's event tracker
 * and time provider, with null last argument.
 */
package com.weldedor.android.xmediator.core.internal

class AdNotifierProvider(private val notifier: EventTracker,
                         private val timeProvider: TimeProvider) {
    fun createResultProvider(waterfallResultProvider: WaterfallResultProvider) =
        ShowSession(waterfallResultProvider, notifier, timeProvider, null)
}
