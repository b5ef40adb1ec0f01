package com.example.offerwallsdk

import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Rechecks provider availability shortly after the offerwall closes.
 */
internal suspend fun recheckAfterClose(index: Int, config: OfferwallConfig) {
    // Wait briefly before rechecking
    kotlinx.coroutines.delay(500)

    // Recheck availability for this provider
    OfferwallSdk.recheckProviderAvailabilityAfterClose(index, config.provider)

    // Start a new lifecycle
    OfferwallSdk.startNewLifecycle()
}
