/*
 * Loads an ad for one placement by fetching a waterfall, resolving which adapter instance fills
 * it, and returning a LoadedAd handle that later work may swap in place. If fast-first instances
 * are present and enabled, the best of them is returned at once while the full waterfall resolves
 * in a background job. Otherwise the full waterfall is resolved before returning. When the
 * waterfall has a postbid config, a second postbid waterfall is fetched, either inline or in the
 * background, and its result replaces the handle's contents. The handle in currentAd, the resolver
 * in instanceResolver, loadJob and customProperties are shared by these paths; cancel() reads them
 * to stop background work and rewrite the handle's request.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.isSuccess
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.value
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WaterfallLoader(
    private val placementId: String,
    private val waterfallRequestFactory: WaterfallRequestFactory,
    private val repository: WaterfallRepository,
    private val dispatchers: CoroutineDispatchers,
    private val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    private val uuid: String,
    private val loadResultNotifier: LoadResultNotifier,
    private val confidenceTimeoutEnabled: Boolean,
    private val adType: AdType,
    private val notifierEcpmService: NotifiedEcpmService,
    private val toggles: XMediatorToggles,
    private val instanceResolverFactory: InstanceResolverFactory,
    private val instanceCacheService: InstanceCacheService,
    private val waterfallLoadedFactory: WaterfallLoadedFactory,
) : WaterfallLoadUseCase, CancellableLoad {
    /**
     * Handle last returned to the caller; background paths call replace on it, so the caller's
     * reference sees later results. Cleared at the start of each load.
     */
    private var currentAd: LoadedAd? = null
    /**
     * Most recent resolution session. Each resolve path reassigns it, so cancel() reads the result
     * of whichever session ran last.
     */
    private var instanceResolver: ResolutionSession
    /**
     * Background job, either the postbid resolution after a fast-first return or loadAndPublish;
     * cancel() acts only while it is active.
     */
    private var loadJob: Job? = null
    /**
     * Properties of the current load, stored so resolve and request-building steps that run later,
     * including in background jobs, use the same values.
     */
    private var customProperties = CustomProperties()
    /**
     * SupervisorJob keeps a failing background child from cancelling the scope, so later loads can
     * still launch jobs on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)

    init {
        // Created up front so cancel() has a session to read even before any load has run.
        instanceResolver = instanceResolverFactory.create(instanceCacheService)
    }

    override suspend fun load(
        placementId: String,
        adPlacement: AdPlacement,
        customProperties: CustomProperties
    ): Either<LoadFailure, LoadedAd> {
        // Stored before any suspension so that every later step, including background jobs, sees
        // this load's properties.
        this.customProperties = customProperties
        currentAd = null
        // Stats are keyed by the loader's own placementId, while the request factory and failure
        // notification below use the placementId argument.
        statsRepository.prepare(this.placementId)
        val stats = statsRepository.getStats(this.placementId)

        // The network fetch runs on the io dispatcher; resolution then continues on main.
        val waterfall = withContext(dispatchers.io) {
            repository.fetchWaterfall(
                waterfallRequestFactory.create(placementId, adPlacement, stats, customProperties)
            )
        }

        return when (waterfall) {
            is Either.Success -> withContext(dispatchers.main) {
                loadWithFastFirst(waterfall = waterfall.value)
            }
            is Either.Error -> {
                // Only a failed fetch is notified here; other outcomes are notified along the
                // loading paths.
                loadResultNotifier.notifyFailure(placementId, waterfall.error)
                waterfall.error.error()
            }
        }
    }

    override fun cancel() {
        // Cancelling is skipped entirely when no background job is running, so a second cancel()
        // or one after completion leaves the handle untouched.
        val isCancellable = loadJob?.isActive == true
        if (isCancellable) {
            loadJob?.cancel()
            loadJob = null
            // Reads the partial result of the last session, which records the instances tried
            // before the job was stopped.
            val decision = instanceResolver.currentResult()
            // With background postbid on, only postbidInstance is updated and the handle's
            // cancelCause and returnedWaterfall are kept. Otherwise the request is marked as cut
            // short during FAST and returned as BASIC.
            if (XMediatorToggles.isBackgroundPostbidEnabled) {
                currentAd?.let { handle ->
                    val basicRequest = handle.request.copy(
                        postbidInstance = decision.instances
                    )
                    handle.replace(handle.loadable, basicRequest)
                    loadResultNotifier.notifyRequest(basicRequest)
                }
            } else {
                currentAd?.let { handle ->
                    val basicRequest = handle.request.copy(
                        postbidInstance = decision.instances,
                        cancelCause = WaterfallType.FAST,
                        returnedWaterfall = WaterfallType.BASIC
                    )
                    handle.replace(handle.loadable, basicRequest)
                    loadResultNotifier.notifyRequest(basicRequest)
                }
            }
        }
    }

    private suspend fun loadWithFastFirst(waterfall: Waterfall): Either<LoadFailure, LoadedAd> {
        // Fast-first is used only when the toggle is on and the waterfall lists at least one
        // fast-first instance; null or an empty list falls through to the full waterfall.
        val fastFirstEnabled = toggles.isFastFirstImpressionEnabled
        val adaptersForFastFirst = waterfall.fastFirstInstances
        if (!fastFirstEnabled || adaptersForFastFirst.isNullOrEmpty()) {
            return loadPostbid(waterfall, null)
        }

        // A fresh session per load, so cancel() never reads a result left over from an earlier
        // load.
        instanceResolver = instanceResolverFactory.create(instanceCacheService)
        val bestResult = instanceResolver
            .resolve(
                request = WaterfallRequest(
                    waterfall = waterfall,
                    adapters = adaptersForFastFirst,
                    fastFirstInstance = null,
                    placementId = placementId,
                    adType = adType,
                    customProperties = customProperties
                )
            )

        // If none of the fast-first instances can load, the full waterfall is resolved inline, and
        // this result is passed along so its instances are recorded as postbidInstance.
        val primaryInstance = bestResult.loadable()
        if (primaryInstance == null) {
            return loadPostbid(waterfall, bestResult)
        } else {
            return startLoading(waterfall, bestResult, primaryInstance)
        }
    }

    private suspend fun loadAndPublish(
        request: AdRequest,
        config: AdRequestConfig,
        decision: InstanceResult
    ) {
        // Runs inside loadJob after a basic result has already been returned. A successful postbid
        // result swaps the handle's loadable and request, while a failure leaves the basic result
        // in place.
        XMediatorLogger.info(Category.waterfall) { "Loading postbid waterfall in background" }

        val loadResult = buildResult(request, config, decision)
        if (loadResult is Either.Success) {
            currentAd?.replace(loadResult.value.loadable, loadResult.value.request)
        }
    }

    private suspend fun startLoading(
        waterfall: Waterfall,
        bestResult: InstanceResult,
        primaryInstance: Loadable
    ): Either<LoadFailure, LoadedAd> {
        // FAST request with BASIC as the other type; no previous result, so postbidInstance starts
        // empty.
        val request = buildRequestParams(waterfall, WaterfallType.FAST, bestResult, WaterfallType.BASIC, null)

        // Passing this as the third argument lets the handle reach cancel(); the inline-only paths
        // pass null instead.
        val loaded =
            waterfallLoadedFactory.create(
                primaryInstance,
                request,
                this
            )
        currentAd = loaded
        // The caller gets the fast-first ad now. The full waterfall keeps resolving in the
        // background; its return value is discarded, and only replacements on currentAd reach the
        // caller.
        loadJob = scope.launch {
            loadPostbid(waterfall, bestResult)
        }

        return loaded.success()
    }

    private suspend fun loadPostbid(
        waterfall: Waterfall,
        bestResult: InstanceResult?,
    ): Either<LoadFailure, LoadedAd> {
        // Resolves every instance of the waterfall against the shared instance cache.
        val decision = resolveInstance(
            waterfall = waterfall,
            previouslySelectedInstance = null,
            isAutoRevenueEnabled = true
        )
        // bestResult is the fast-first session, or null when fast-first was skipped; its instances
        // become postbidInstance.
        val request = buildRequestParams(waterfall, WaterfallType.BASIC, decision, WaterfallType.FAST, bestResult)

        return if (waterfall.postbidConfig != null) {
            // The postbid runs inline when background postbid is off or the basic waterfall had no
            // fill, since there is then nothing worth returning first.
            if (!XMediatorToggles.isBackgroundPostbidEnabled || !request.hasFill) {
                return buildResult(request, waterfall.postbidConfig, decision)
            }
            // The basic result is returned now; the postbid result replaces it once loaded.
            loadJob = scope.launch {
                loadAndPublish(request, waterfall.postbidConfig, decision)
            }
            // Reuses the existing handle when one was already returned (the fast-first path),
            // otherwise creates one; either way currentAd then points at the basic result.
            decision.loadable()?.let {
                val loaded = currentAd?.also { handle -> handle.replace(it, request) }
                    ?: waterfallLoadedFactory.create(it, request, this)
                currentAd = loaded
                loaded.success()
            } ?: LoadFailure.NoFillFailure(request).error()
        } else {
            // Without a postbid config the result is final, so the request is notified here and
            // the handle gets no cancel link.
            loadResultNotifier.notifyRequest(request)
            decision.loadable()?.let { waterfallLoadedFactory.create(it, request, null).success() }
                ?: LoadFailure.NoFillFailure(request).error()
        }
    }

    private suspend fun resolveInstance(
        waterfall: Waterfall,
        previouslySelectedInstance: InstanceResult?,
        isAutoRevenueEnabled: Boolean
    ): InstanceResult {
        // When isAutoRevenueEnabled is false, the resolver works against IsolatedInstanceCache
        // wrapping the shared cache instead of the shared cache itself.
        val resolver = instanceResolverFactory.create(
            if (isAutoRevenueEnabled) instanceCacheService else IsolatedInstanceCache(instanceCacheService)
        )
        // Published before resolving so a cancel() during resolution reads this session.
        instanceResolver = resolver
        val result = resolver
            .resolve(
                request = WaterfallRequest(
                    waterfall = waterfall,
                    adapters = waterfall.instances,
                    fastFirstInstance = previouslySelectedInstance,
                    placementId = placementId,
                    adType = adType,
                    customProperties = customProperties
                ),
            )
        // Only a filled result is tracked, recording the winning instance's id, ecpm and latency
        // in whole milliseconds against the loader's placementId.
        if (result.hasFill()) {
            val fill = result.fill
            if (fill != null) {
                statsRepository.track(
                    EcpmStat(
                        placementId,
                        adType.value,
                        fill.instance.id,
                        fill.ecpm,
                        fill.latency.inWholeMilliseconds
                    )
                )
            }
        }
        return result
    }

    private suspend fun buildTrackingData(
        waterfall: Waterfall,
        waterfallType: WaterfallType
    ): Map<String, Any?> {
        // Without confidence timeouts, the map holds only waterfall_type.
        val trackingData = mutableMapOf<String, Any?>("waterfall_type" to waterfallType.name)
        if (!confidenceTimeoutEnabled) {
            return trackingData
        }
        val confidenceTimeout = waterfall.confidenceTimeout
        // An unbounded timeout is reported as -1: Long.MAX_VALUE becomes -1, while 3000 stays
        // 3000.
        trackingData["waterfall_confidence_timeout"] =
            if (confidenceTimeout == Long.MAX_VALUE) -1L else confidenceTimeout
        val stats = statsRepository.getStats(placementId)
        // Stat keys are renamed through toTrackingKey before merging.
        trackingData.putAll(stats.toMutableMap().mapKeys { toTrackingKey(it.key) })
        // Metadata is merged last, so a metadata key overwrites an equal stats key or
        // waterfall_type.
        waterfall.metadata?.let { trackingData.putAll(it) }
        return trackingData
    }

    private suspend fun buildRequestParams(
        waterfall: Waterfall,
        waterfallType: WaterfallType,
        decision: InstanceResult,
        otherWaterfallType: WaterfallType,
        previousResult: InstanceResult?
    ): AdRequest {
        // Instances of the earlier session become postbidInstance; with no earlier session the
        // list is empty.
        val previousInstances = previousResult?.instances ?: emptyList()
        val trackingData = buildTrackingData(waterfall, waterfallType)
        val properties = customProperties
        val stats = statsRepository.getStats(placementId)

        // The waterfall name, with "-cached" appended only when metadata holds Boolean true under
        // cached_waterfall; for example "main" becomes "main-cached". A string "true" does not
        // count.
        val cacheMetadata = buildString {
            append(waterfall.name)
            if (waterfall.metadata?.get("cached_waterfall") as? Boolean == true) {
                append("-cached")
            }
        }
        // Parsed from the winner's params through toString. For example, "200" gives 200, while
        // "abc", a missing key or no winner gives 50.
        val impressionTimeout = decision.winner?.config?.params?.get("impression_timeout")
            ?.toString()?.toLongOrNull() ?: 50L

        return AdRequest(
            placementId = placementId,
            requestId = waterfall.id,
            adapters = decision.instances,
            postbidInstance = previousInstances,
            placementType = cacheMetadata,
            trackingData = trackingData,
            stats = stats,
            customProperties = properties,
            metadata = waterfall.metadata,
            impressionConfig = ImpressionConfig(waterfall.impressionPolicy, impressionTimeout),
            tracking = decision.winner?.config?.tracking,
            cancelCause = waterfallType,
            returnedWaterfall = otherWaterfallType,
            type = adType,
        )
    }

    private suspend fun buildResult(
        request: AdRequest,
        config: AdRequestConfig,
        bestResult: InstanceResult
    ): Either<LoadFailure, LoadedAd> {
        XMediatorLogger.info(Category.waterfall) { "Requesting postbid waterfall: $config" }
        // The postbid request carries an empty placement; its context comes from the basic request
        // and the config.
        val adPlacement = AdPlacement(emptyList(), emptyList())
        val stats = statsRepository.getStats(placementId)
        val postbidResponse = withContext(dispatchers.io) {
            repository.fetchWaterfall(
                waterfallRequestFactory.createPostbid(adPlacement, stats, request, config)
            )
        }

        // On a failed postbid fetch the basic decision is kept, and the basic request is notified
        // since no postbid result follows.
        if (!postbidResponse.isSuccess()) {
            val message = if (postbidResponse is Either.Error) postbidResponse.error.exception.message else null
            XMediatorLogger.warning(Category.waterfall) { "Postbid request failed: $message" }
            XMediatorLogger.info(Category.waterfall) { "Keeping basic waterfall result" }
            loadResultNotifier.notifyRequest(request)
            return bestResult.loadable()?.let { waterfallLoadedFactory.create(it, request, null).success() }
                ?: LoadFailure.NoFillFailure(request).error()
        }

        val postbidWaterfall = postbidResponse.value!!
        // Unlike the basic waterfall, the postbid waterfall shares the instance cache only when
        // instanceCachingPostbid is on.
        val postbidDecision = resolveInstance(
            waterfall = postbidWaterfall,
            previouslySelectedInstance = null,
            isAutoRevenueEnabled = XMediatorToggles.instanceCachingPostbid
        )
        // Built with no previous result, so the postbid request's postbidInstance is empty.
        val postbidRequest = buildRequestParams(
            postbidWaterfall,
            WaterfallType.BASIC,
            postbidDecision,
            WaterfallType.FAST,
            null
        )

        // A filled postbid wins outright, whatever the basic result was.
        val loaded = if (postbidRequest.hasFill) {
            XMediatorLogger.info(Category.waterfall) { "Postbid waterfall filled" }
            XMediatorLogger.info(Category.waterfall) { "Using postbid result" }
            XMediatorLogger.debug(Category.waterfall) { "Postbid request: $postbidRequest" }
            loadResultNotifier.notifyPostbidResult(postbidRequest.winner, postbidRequest)
            waterfallLoadedFactory.create(postbidDecision.loadable()!!, postbidRequest, null)
        } else {
            XMediatorLogger.info(Category.waterfall) { "Postbid waterfall not filled" }
            // Neither waterfall filled, so the failure carries the postbid request and the
            // notifier receives a null winner.
            if (!request.hasFill) {
                XMediatorLogger.info(Category.waterfall) { "Basic waterfall not filled either" }
                XMediatorLogger.debug(Category.waterfall) { "Postbid request: $postbidRequest" }
                loadResultNotifier.notifyPostbidResult(null, postbidRequest)
                return LoadFailure.NoFillFailure(postbidRequest).error()
            }
            XMediatorLogger.info(Category.waterfall) { "Falling back to basic waterfall result" }
            XMediatorLogger.debug(Category.waterfall) { "Postbid request: $postbidRequest" }
            // The basic winner is reported alongside the postbid request, and the returned handle
            // holds the basic loadable and request.
            loadResultNotifier.notifyPostbidResult(request.winner, postbidRequest)
            waterfallLoadedFactory.create(bestResult.loadable()!!, request, null)
        }
        return loaded.success()
    }
}
