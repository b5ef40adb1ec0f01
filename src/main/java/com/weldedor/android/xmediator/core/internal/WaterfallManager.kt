/*
 * Runs one ad waterfall as a suspending call. launchWaterfall filters the request's entries and
 * builds a WaterfallResolverHelper, which holds the queue, results and pending jobs, then suspends
 * until finish resumes the stored continuation. Each step, startNext takes the queue head, or its
 * cached resolution, and launches a load job whose outcome comes back through the
 * WaterfallListener callbacks. Failures of the current resolution advance the queue, while a
 * success, an empty queue or expire ends it. Once finished is set, the callbacks and expire, which
 * check it under lock, do nothing more.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList
import kotlin.coroutines.coroutineContext

class WaterfallManager(
    private val timeProvider: TimeProvider,
    private val uuid: String,
    private val adapterLoaderFactory: AdapterLoaderFactory,
    private val adCacheService: AdCacheService,
    private val configCacheService: ConfigCacheService,
) : WaterfallListener {

    /**
     * Both lateinit fields are set only by launchWaterfall; startNext and finish need them, and
     * expire checks them before doing anything.
     */
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var resolverHelper: WaterfallResolverHelper
    private var lastResult: InstanceResult? = null
    private var finished = false
    /**
     * Set by ContinuationSetter when the waterfall suspends; finish resumes it with the final
     * InstanceResult.
     */
    internal var resultContinuation: SafeContinuation<InstanceResult>? = null
    private var customProperties = CustomProperties()
    private val lock = Any()

    private var waterfallId: String = ""
    /**
     * Built in prepareWaterfall as the request format's value in parentheses, so a value v gives
     * "(v)".
     */
    private var debugLabel: String = ""

    /**
     * Launch waterfall.
     */
    internal suspend fun launchWaterfall(request: WaterfallRequest): InstanceResult {
        // Must run before suspending: startNext, reached through ContinuationSetter, reads
        // resolverHelper and launches into coroutineScope.
        prepareWaterfall(request)
        // The scope carries the caller's context, so load jobs launched in it are children of the
        // caller's Job.
        coroutineScope = CoroutineScope(coroutineContext)
        return wrapCallback(coroutineContext, ContinuationSetter(this))
    }

    private suspend fun prepareWaterfall(request: WaterfallRequest) {
        val filteredSteps = filterSelectedNetwork(request.entries)
        val filteredRequest = WaterfallRequest.withEntries(request, filteredSteps)
        this.resolverHelper = WaterfallResolverHelper(filteredRequest, adCacheService, configCacheService)
        waterfallId = request.waterfall.id
        lastResult = request.previousResult
        customProperties = request.customProperties
        debugLabel = "(${request.format.value})"
    }

    /**
     * Filters only when live testing is on and a non-blank network is selected; otherwise every
     * step is kept. For example, entries for A, B, A with selection A leave both A entries.
     */
    private suspend fun filterSelectedNetwork(steps: List<WaterfallEntry>): List<WaterfallEntry> {
        val selectedNetwork = if (XMediatorToggles.liveTestingEnabled) {
            ServiceLocator.getSelectedNetwork.value.execute()
        } else {
            null
        }
        return if (selectedNetwork.isNullOrBlank()) {
            steps
        } else {
            steps.filter { it.network == selectedNetwork }
        }
    }

    /**
     * Advances the waterfall by one entry: it either ends the waterfall when nothing is left or
     * launches the next load in the shared scope. Called by ContinuationSetter and, under lock, by
     * the failure callbacks.
     */
    internal fun startNext() {
        val resolver = resolverHelper
        val head = resolver.queue.firstOrNull()

        // With instance caching, a cached resolution for the queue head is used in its place
        val cachedInstance: ResolutionInfo? = if (XMediatorToggles.isInstanceCachingEnabled && head != null) {
            resolver.configCache.find(CacheKeyMapper.keyFor(head.entry))?.resolutionInfo.also {
                XMediatorLogger.debug(Category.waterfall) { cacheLogMessage(it, head) }
            }
        } else {
            null
        }

        // The queue head is removed whether or not a cached resolution is used, so the queue
        // always shrinks.
        val dequeued = resolver.queue.removeFirstOrNull()
        // A cached resolution takes priority over the dequeued entry; next is null only when there
        // is no cache hit and the queue is empty.
        val next = cachedInstance ?: dequeued
        // A resolution that already carries a loaded ad is recorded as the selected instance
        // before it runs.
        if (next?.loadedAd != null) {
            resolver.selectedInstance = next
        }

        if (next == null) {
            finished = true
            finish()
        } else {
            // Launched rather than awaited, so startNext returns at once even when it is called
            // while the lock is held.
            coroutineScope.launch { runResolution(next) }
        }
    }

    /**
     * Uses a fresh adapter loader for each resolution and passes this manager, so the load's
     * outcome arrives through the listener callbacks.
     */
    private suspend fun runResolution(resolutionInfo: ResolutionInfo) {
        val adapterLoader = adapterLoaderFactory.create()
        val job = coroutineScope.launch {
            loadInstanceCoroutine(adapterLoader, resolutionInfo, this@WaterfallManager)
        }
        job.invokeOnCompletion(instanceCompletionHandler(this, adapterLoader))
        // Keyed by entry id, so finish can cancel it and the success and instance-failure paths
        // can drop it.
        resolverHelper.pendingJobs[resolutionInfo.entry.id] = job
        // Suspends until the load job completes or finish cancels it.
        job.join()
    }

    /**
     * A success that doesn't belong to the current resolution is offered as a soft-timeout result;
     * if it isn't accepted, the waterfall finishes with it.
     */
    override fun onSuccess(success: SuccessEvent) {
        val resolver = resolverHelper
        // A success counts as current if it matches the current resolution under the helper's
        // matching rule or has the same entry id.
        val isExpectedResolution = resolver.currentResolution.get()
            ?.let { ResolutionMatcher.matches(it.info, success.resolutionInfo, resolver.strictMatching) } == true
            || resolver.currentResolution.get()?.let { it.info.entry.id == success.resolutionInfo.entry.id } == true

        if (!isExpectedResolution) {
            val lateSuccess = SuccessEvent.withResolutionInfo(
                success,
                resolver.resultFor(success.resolutionInfo, ResolutionReason.INSTANCE_SOFT_TIMEOUT)
            )
            val cacheEntry = lateSuccess.toAdCacheEntry(
                waterfall = resolver.waterfall,
                results = listOf(lateSuccess.toResult()),
                adType = resolver.adType,
                placementId = resolver.placementId,
            )
            // The bus's answer decides the outcome: an accepted late success stays out of this
            // waterfall's result.
            val accepted = resolver.eventBus.offer(cacheEntry)

            XMediatorLogger.info(Category.adCache) { resultLogMessage(resolver, accepted, cacheEntry) }

            if (accepted) return
        }
        finishWithSuccess(success)
    }

    /**
     * Logs first, then under lock records the success with the current time, drops its pending job
     * and finishes. A call made after finishing only logs.
     */
    fun finishWithSuccess(success: SuccessEvent) {
        XMediatorLogger.info(Category.waterfall) { infoLogMessage(this, successLogMessage(this, success)) }
        synchronized(lock) {
            if (!finished) {
                finished = true
                resolverHelper.recordSuccess(success, timeProvider.now())
                resolverHelper.pendingJobs.remove(success.resolutionInfo.entry.id)
                finish()
            }
        }
    }

    /**
     * Only a failure matching the current resolution for this waterfall id is recorded and moves
     * on to the next entry. Other failures, and any failure after finishing, are ignored.
     */
    override fun onFailure(failure: FailureEvent) {
        synchronized(lock) {
            if (!finished) {
                val resolver = resolverHelper
                val isInitialFailure = ResolutionMatcher.matches(failure.resolutionInfo, resolver.currentResolution.get()?.info, waterfallId)
                if (isInitialFailure) {
                    resolver.recordFailure(failure)
                    startNext()
                }
            }
        }
    }

    /**
     * Works like onFailure, but it also logs the failure at debug level and drops the entry's
     * pending job before advancing.
     */
    override fun onInstanceFailed(failure: FailureEvent) {
        XMediatorLogger.debug(Category.waterfall) { debugLogMessage(this, InstanceFailureMessage(failure)) }
        synchronized(lock) {
            if (!finished) {
                val resolver = resolverHelper
                val isInitialFailure = ResolutionMatcher.matches(failure.resolutionInfo, resolver.currentResolution.get()?.info, waterfallId)
                if (isInitialFailure) {
                    resolver.recordFailure(failure)
                    resolver.pendingJobs.remove(failure.resolutionInfo.entry.id)
                    startNext()
                }
            }
        }
    }

    /**
     * Expire this waterfall
     */
    fun expire() {
        // Returns without effect if launchWaterfall has not yet set both fields.
        if (!::resolverHelper.isInitialized || !::coroutineScope.isInitialized) return
        synchronized(lock) {
            if (!finished) {
                finished = true
                // Records the expiry time before finish builds the result.
                resolverHelper.expire(timeProvider.now())
                finish()
            }
        }
    }

    /**
     * Handles the completion of the waterfall
     *
     * @return a instance result object
     */
    fun finish(): InstanceResult {
        // Cancels outstanding loads, caches the unattempted entries when caching is enabled, and
        // marks them NotAttempted. It then resumes the suspended launchWaterfall and returns the
        // same InstanceResult.
        val resolver = resolverHelper
        resolver.pendingJobs.forEach { (_, job) ->
            job.cancel()
        }
        resolver.pendingJobs.clear()

        // Each entry still queued is saved with a reason based on its bidding type: CLIENT gives
        // CLIENT_BIDDING, SERVER gives SERVER_BIDDING and anything else gives WATERFALL_RESULT.
        // The helper's extraInfos are saved with them.
        if (XMediatorToggles.isInstanceCachingEnabled) {
            val cacheService = resolver.configCache
            val records = resolver.queue.toList().map {
                val reason = when (it.entry.biddingType) {
                    BiddingType.CLIENT -> ResolutionReason.CLIENT_BIDDING
                    BiddingType.SERVER -> ResolutionReason.SERVER_BIDDING
                    else -> ResolutionReason.WATERFALL_RESULT
                }
                resolver.resultFor(it, reason)
            }
            cacheService.saveAll((records + resolver.extraInfos).map {
                CachedInstance(it, CacheKeyMapper.keyFor(it.entry))
            })
        }

        // For example, a success that arrives with two entries still queued adds two NotAttempted
        // records after the attempted ones.
        resolver.results += resolver.queue.map {
            InstanceLoadResult.NotAttempted(it.toInstanceInfo())
        }

        // Without a recorded success, the last three fields are null.
        val finalResult = InstanceResult(
            resolver.results.toImmutableList(),
            resolver.lastSuccess?.toResult(),
            resolver.lastSuccess?.resolutionInfo,
            resolver.lastSuccess,
        )
        // If ContinuationSetter has not run, this is null and nothing is resumed.
        resultContinuation?.resume(finalResult)
        return finalResult
    }
}
