/*
 * Runs one waterfall of ad-instance loads as a single suspending call. resolve builds a
 * WaterfallResolverHelper from the request, suspends on a continuation and launches the first
 * resolution; after that, the AdResultListener callbacks drive the rest. A matching failure
 * records itself and launches the next resolution, and a success records itself and ends the
 * waterfall. When nothing is left, completeResolution cancels the outstanding jobs, optionally
 * caches every resolution and resumes the continuation with the collected results. The finished
 * flag, checked under lock by the callbacks and drainResults, stops later events from completing
 * the waterfall again.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList
import kotlin.coroutines.coroutineContext

internal class ResolutionSession(
    private val timeProvider: TimeProvider,
    private val uuid: String,
    private val adapterLoaderFactory: AdapterLoaderFactory,
    private val instanceCacheService: InstanceCacheService
) : AdResultListener {
    /**
     * Holds the waterfall's baseUrl, which ResolutionMatcher uses to decide whether an incoming
     * event belongs to this waterfall.
     */
    private var waterfallId: String = ""
    private var cachedResult: InstanceResult? = null
    private var customProperties: CustomProperties = CustomProperties()
    private var description: String = ""
    /**
     * Assigned inside wrapCallback in resolve and resumed by completeResolution, so it must be set
     * before anything completes the waterfall.
     */
    private lateinit var continuation: SafeContinuation<InstanceResult>
    /**
     * Once true, the failure and success callbacks return early and drainResults returns an empty
     * InstanceResult.
     */
    private var finished: Boolean = false
    /**
     * Serializes callbacks arriving from concurrently running load jobs and from drainResults.
     */
    private val lock = Any()
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var waterfallResolverHelper: WaterfallResolverHelper

    suspend fun resolve(waterfallRequest: WaterfallRequest): InstanceResult {
        prepareWaterfall(
            waterfallRequest = waterfallRequest
        )

        // Built from the resolving coroutine's context, so every launched load inherits its
        // dispatcher and becomes a child of its job.
        coroutineScope = CoroutineScope(
            context = coroutineContext
        )

        return wrapCallback(coroutineContext) { continuation ->
            this.continuation = continuation

            val next = waterfallResolverHelper.nextResolution()
            // An empty waterfall, for example one emptied by network filtering, completes
            // immediately without loading anything.
            if (null == next) {
                finished = true
                completeResolution()
            } else {
                // Launched rather than awaited so the block returns at once, and resolve stays
                // suspended until a callback or drainResults resumes the continuation.
                coroutineScope.launch {
                    launchRequest(next)
                }
            }
        }
    }

    /**
     * Creates a fresh loader for each resolution and runs its load in a child job registered by
     * instance id, so completion or callbacks can cancel or drop it; join waits until that load
     * ends.
     */
    private suspend fun launchRequest(resolution: ResolutionInfo) {
        val loader = adapterLoaderFactory.create()
        coroutineScope.launch {
            loader.load(resolution, this@ResolutionSession)
        }.also {
            // Runs on normal, failed or cancelled completion, so the loader is released even when
            // completeResolution cancels the job.
            it.invokeOnCompletion {
                loader.release(this)
            }
            // Keyed by instance id, so a second resolution with the same id replaces the earlier
            // job entry.
            waterfallResolverHelper.jobs[resolution.instance.id] = it
        }.join()
    }

    /**
     * Only while the live-testing toggle is on and a non-blank network is selected is the list
     * narrowed; for example, with selection A, entries on networks [A, B, A] leave the two A
     * entries.
     */
    private suspend fun filterSelectedNetwork(list: List<WaterfallEntry>): List<WaterfallEntry> {
        val selectedNetwork: String? = if (XMediatorToggles.liveTestingEnabled) {
            ServiceLocator.getSelectedNetwork.execute()
        } else {
            null
        }
        return if (selectedNetwork.isNullOrBlank()) {
            list
        } else {
            list.filter { it.network == selectedNetwork }
        }
    }

    private suspend fun prepareWaterfall(waterfallRequest: WaterfallRequest) {
        waterfallResolverHelper = WaterfallResolverHelper(
            waterfallRequest = waterfallRequest.copyWith(
                instances = filterSelectedNetwork(waterfallRequest.instances)
            ),
            instanceCacheService = instanceCacheService
        )
        // The matcher identifies this waterfall by its baseUrl rather than by the request id.
        waterfallId = waterfallRequest.waterfall.baseUrl
        cachedResult = waterfallRequest.cacheResult
        customProperties = waterfallRequest.customProperties
        description = "(${waterfallRequest.adType.value})"
    }

    /**
     * Shared end point for every path, called with the helper as receiver; it both resumes the
     * suspended resolve and returns the same result for drainResults.
     */
    private fun completeResolution(): InstanceResult = with(waterfallResolverHelper) {
        // Cancelling the remaining loads prevents late callbacks from producing work, and each
        // cancelled job still releases its loader through invokeOnCompletion.
        jobs.forEach { (_, job) ->
            job.cancel()
        }
        jobs.clear()

        if (XMediatorToggles.isInstanceCachingEnabled) {
            instanceCacheService.cacheAll(
                resolutions
                    .toList()
                    .map { resolution ->
                        buildResult(
                            resolutionInfo = resolution,
                            // 1 = client bidding, 2 = server bidding, anything else is a plain waterfall entry
                            reason = when (resolution.instance.biddingType.ordinal) {
                                1 -> ResolutionReason.CLIENT_BIDDING
                                2 -> ResolutionReason.SERVER_BIDDING
                                else -> ResolutionReason.WATERFALL_RESULT
                            }
                        )
                    }
                    .plus(extraResolutions)
                    .map {
                        // Each result, whether built from resolutions or taken as is from
                        // extraResolutions, is stored under a key derived from its instance.
                        CachedInstance(
                            value = it,
                            cacheKey = CacheKeyMapper.toKey(it.instance)
                        )
                    }
            )
        }

        // Every resolution is appended as Done after whatever entries results already holds.
        results.addAll(resolutions.map { ResolutionResult.Done(it.toResult()) })

        // With no recorded success, the last three fields are null, which marks the waterfall as
        // having no winner.
        val successResult = InstanceResult(
            results.toImmutableList(),
            success?.toResult(),
            success?.resolution,
            success
        )

        continuation.resume(successResult)

        successResult
    }

    /**
     * Lets a caller end the waterfall early and collect what has been resolved so far; repeated
     * calls after the first return an empty result.
     */
    fun drainResults(): InstanceResult {
        // Early exit to avoid accessing lateinit properties when not initialized
        if (!this::waterfallResolverHelper.isInitialized) {
            return InstanceResult(results = emptyList())
        }

        return synchronized(lock) {
            if (!finished) {
                finished = true
                with(waterfallResolverHelper) {
                    // The instance still loading is added as Done so the caller sees it, and
                    // current is cleared before completion.
                    current.get()?.let {
                        results.add(ResolutionResult.Done(it.instance.toResult()))
                    }
                    current.set(null)
                }
                completeResolution()
            } else {
                InstanceResult(results = emptyList())
            }
        }
    }

    /**
     * Unlike handleFailure, this neither logs nor removes the job from jobs, so that load keeps
     * running until completeResolution cancels it.
     */
    override fun handleFailureNotice(failure: ResolutionEvent.FailureEvent) {
        synchronized(lock) {
            // Check if the waterfall is already finished
            if (finished) return

            // Events for any instance other than the current one, or from another waterfall, are
            // ignored, so stale failures cannot advance the waterfall.
            if (ResolutionMatcher.matches(failure.resolution, waterfallResolverHelper.current.get()?.instance, waterfallId)) {
                waterfallResolverHelper.recordFailure(failure)
                val next = waterfallResolverHelper.nextResolution()

                if (null == next) {
                    finished = true
                    completeResolution()
                } else {
                    coroutineScope.launch {
                        launchRequest(next)
                    }
                }
            }
        }
    }

    override fun handleFailure(failure: ResolutionEvent.FailureEvent) {
        XMediatorLogger.debug(Category.waterfall) {
            "${failure.resolution.instance.network} instance failed after ${failure.elapsed} ms: ${failure.exception}"
        }
        synchronized(lock) {
            // Check if the waterfall is already finished
            if (finished) return

            if (ResolutionMatcher.matches(failure.resolution, waterfallResolverHelper.current.get()?.instance, waterfallId)) {
                waterfallResolverHelper.recordFailure(failure)
                // The load has ended, so its entry is dropped and completeResolution does not
                // cancel it.
                waterfallResolverHelper.jobs.remove(failure.resolution.instance.id)
                val next = waterfallResolverHelper.nextResolution()

                if (null == next) {
                    finished = true
                    completeResolution()
                } else {
                    coroutineScope.launch {
                        launchRequest(next)
                    }
                }
            }
        }
    }

    /**
     * With the ad-repository toggle on, a success that does not match the current resolution is
     * first treated as a late load and offered to the cache tracker before normal handling.
     */
    override fun handleSuccess(success: ResolutionEvent.SuccessEvent) {
        if (XMediatorToggles.isAdRepository) {
            with(waterfallResolverHelper) {
                // True when nothing is current, or when the event neither matches the current
                // resolution nor shares its instance id.
                val wasLoadedFromCache = current.get().let {
                    it == null ||
                            ResolutionMatcher.matches(
                                it.instance,
                                success.resolution,
                                this.waterfallId
                            ).not()
                } && current.get().let {
                    it == null || it.instance.instance.id != success.resolution.instance.id
                }

                // A late success is rebuilt with the INSTANCE_SOFT_TIMEOUT reason before it is
                // tracked.
                if (wasLoadedFromCache) {
                    success.copyWith(
                        result = buildResult(
                            resolutionInfo = success.resolution,
                            reason = ResolutionReason.INSTANCE_SOFT_TIMEOUT
                        )
                    )
                } else {
                    success
                }.also {
                    if (wasLoadedFromCache) {
                        instanceCacheService.track(
                            TrackedLoad(
                                TrackingEvent(
                                    it.resolution.instance.network,
                                    it.resolution.instance.id,
                                    CacheKeyMapper.toKey(it.resolution.instance),
                                    placementId
                                ),
                                LoadRequest(
                                    loadable = it.loadable,
                                    adRequest = AdRequest(
                                        placementId = placementId,
                                        waterfallId = waterfall.request,
                                        resolvedInstances = listOf(it.toResult()).toMutableList(),
                                        adapterStrategy = waterfall.baseUrl,
                                        clientFilter = emptyMap(),
                                        serverFilter = emptyMap(),
                                        customProperties = CustomProperties(),
                                        metadata = waterfall.metadata,
                                        configHolder = ConfigHolder(waterfall.configSource, null),
                                        adType = adType
                                    )
                                )
                            )
                        ).also { tracked ->
                            XMediatorLogger.debug(Category.instanceCache) {
                                if (tracked) {
                                    "AdInfo tracked successfully"
                                } else {
                                    "AdInfo not tracked"
                                }
                            }
                        }.also { tracked ->
                            if (tracked) {
                                // Returning here skips the locked block, so a tracked late load
                                // does not finish this waterfall; an untracked one falls through
                                // and ends it like a normal success.
                                return
                            }
                        }
                    }
                }
            }
        }

        XMediatorLogger.info(Category.waterfall) {
            "${success.resolution.instance.network} instance succeeded after ${success.elapsed} ms"
        }

        synchronized(lock) {
            // Check if the waterfall is already finished
            if (finished) return

            // Mark the waterfall as finished
            finished = true
            // Records the winner with the current time; finished is already set, so later events
            // for other instances are ignored.
            waterfallResolverHelper.recordSuccess(success, timeProvider.now())
            waterfallResolverHelper.jobs.remove(success.resolution.instance.id)
            completeResolution()
        }
    }
}
