package com.example.offerwallsdk

import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Rechecks provider availability shortly after showing the offerwall failed.
 */
internal suspend fun recheckAfterShowFailed(index: Int, config: OfferwallConfig) {
    // Wait briefly before rechecking
    kotlinx.coroutines.delay(500)

    // Recheck availability for this provider
    OfferwallSdk.recheckProviderAvailabilityAfterClose(index, config.provider)

    // Start a new lifecycle
    OfferwallSdk.startNewLifecycle()
}
