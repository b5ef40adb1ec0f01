/*
 * Schedules per-placement retries with exponential backoff. Each placement has one entry in a
 * concurrent set that holds its retry count, RetryService and fill callback. scheduleRetry
 * replaces that entry and launches the wait on an IO scope; cancelRetry stops the service but
 * keeps the count, while resetRetry stops it and drops the entry. initRetry must run before
 * scheduleRetry, because scheduleRetry reads the lateinit config.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.math.pow

internal class RetryPlacementManager(private val dispatchers: CoroutineDispatchers, adCacheType: AdCacheType) : PlacementRetryer {
    private val logTag = "$adCacheType(retry)"
    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io())
    private lateinit var retry: RetryConfig
    private val placements = ConcurrentSkipListSet<RetryPlacement>()

    override fun cancelRetry(placementId: String) {
        val placement = placements.find { it.placementId == placementId }
        placement?.let {
            AdLogTags.debug(logTag, CancelRetryLog(it))
            it.retryService.cancel()
        }
    }

    override fun resetRetry(placementId: String) {
        placements.find { it.placementId == placementId }?.let {
            AdLogTags.debug(logTag, ResetRetryLog(it))
            it.retryService.cancel()
            placements.remove(it)
        }
    }

    override fun initRetry(retry: RetryConfig) {
        AdLogTags.debug(logTag, InitRetryLog(retry))
        this.retry = retry
    }

    override fun scheduleRetry(placementId: String, triggerUp: Boolean, callback: FillPlacementAction) {
        val existing = placements.find { it.placementId == placementId }
        // An existing entry keeps its RetryService and its original callback. The callback
        // argument is used only for a new placement, which starts at count -1.
        val retryPlacement = existing ?: RetryPlacement(
            placementId = placementId,
            retryService = RetryService(AppVisibilityState(), dispatchers, RetryServiceCallback(this), 4),
            retryCount = -1,
            callback = callback
        )
        // triggerUp advances the count, so a new placement's first triggered retry gets 0; without
        // it the count resets to -1.
        val placement = retryPlacement.copy(retryCount = if (triggerUp) retryPlacement.retryCount + 1 else -1)

        // The copy is a new object, so the old entry is removed by id before the copy is added.
        placements.find { it.placementId == placementId }?.let { placements.remove(it) }
        placements.add(placement)

        val interval = retry.let {
            if (!triggerUp) {
                it.initialInterval
            } else {
                val retryNumber = placement.retryCount
                // Example: with power 2, initialInterval 10 and maxPowers 3, counts 0, 1 and 5
                // give 10, 20 and 80, because the exponent is capped at maxPowers.
                if (retryNumber > it.maxPowers) it.power.pow(it.maxPowers).toLong() * it.initialInterval
                else it.power.pow(retryNumber).toLong() * it.initialInterval
            }
        }

        AdLogTags.info(logTag, RetryScheduledLog(placementId, interval))
        scope.launch { placement.retryService.retryPlacement(placement, interval) }
    }

    private class CancelRetryLog(private val placement: RetryPlacement) : () -> String {

        override fun invoke(): String = "#cancel retryPlacement: $placement"
    }

    private class InitRetryLog(private val retry: RetryConfig) : () -> String {

        override fun invoke(): String = "init with retry: $retry"
    }

    private class ResetRetryLog(private val placement: RetryPlacement) : () -> String {

        override fun invoke(): String = "#reset retryPlacement: $placement"
    }
}
