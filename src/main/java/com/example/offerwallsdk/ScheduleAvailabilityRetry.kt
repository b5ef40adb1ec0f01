/*
 * Polls one provider for available content until it has some, it is no longer marked initialized,
 * or five attempts are used up. It resumes from the attempt count stored in the shared retry
 * state.
 */
package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import kotlinx.coroutines.delay

internal suspend fun scheduleAvailabilityRetry(
    state: OfferwallSdk.AvailabilityRetryState,
    index: Int,
    provider: InternalOfferwallProvider
) {
    var attempt = state.attempt
    while (true) {
        // Because of getOrNull, an index beyond providerInitialized counts as not initialized and
        // ends the retries.
        if (attempt >= 5 || OfferwallSdk.providerInitialized.getOrNull(index) != true) {
            OfferwallSdk.cancelAvailabilityRetry(index, "retries_exhausted", false)
            return
        }
        val delayMs = OfferwallSdk.computeAvailabilityRetryDelay(attempt)
        Log.d(
            "OfferwallSDK",
            "Scheduling availability retry #${attempt + 1} for provider index $index in ${delayMs}ms"
        )
        delay(delayMs)
        // A check that throws counts as unavailable instead of ending the loop.
        val availability = runCatching { provider.hasAvailableContent() }.getOrDefault(false)
        attempt += 1
        Log.d(
            "OfferwallSDK",
            "Availability retry #$attempt for provider index $index result: $availability"
        )
        OfferwallSdk.updateProviderAvailability(index, availability)
        if (availability) {
            OfferwallSdk.cancelAvailabilityRetry(index, "became_available", false)
            return
        }
        // This is stored only after a miss. For example, starting at 3, two misses reach 5, and
        // the next pass cancels.
        state.attempt = attempt
    }
}
