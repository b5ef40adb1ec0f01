/*
 * Waits 1.5 s and then polls every 100 ms until the availability of every planned provider is
 * known or the shared barrier deadline passes. It then emits one snapshot. The deadline is reset
 * to zero in every case, even on cancellation.
 */
package com.example.offerwallsdk

import android.util.Log
import kotlinx.coroutines.delay

private suspend fun scheduleAvailabilitySnapshot(reason: String) {
    try {
        val pollIntervalMs = 100L
        delay(1500L)
        // Emit once every planned provider reports availability or the barrier deadline has passed.
        while (true) {
            // Only the first providerPlan.size entries are checked. An empty list never counts as
            // all available, so only the deadline can end the wait.
            val allAvailable = OfferwallSdk.providerAvailabilityKnown.isNotEmpty() &&
                OfferwallSdk.providerAvailabilityKnown.take(OfferwallSdk.providerPlan.size).all { it }
            // A deadline of 0 has already passed, so the snapshot goes out on the first poll.
            val deadlineReached = System.currentTimeMillis() >= OfferwallSdk.availabilityBarrierDeadlineMs
            if (allAvailable || deadlineReached) {
                Log.d("OfferwallSDK", "Emitting providers_availability_snapshot (reason=$reason)")
                OfferwallSdk.emitProvidersAvailabilitySnapshot()
                break
            }
            delay(pollIntervalMs)
        }
    } finally {
        OfferwallSdk.availabilityBarrierDeadlineMs = 0L
    }
}
