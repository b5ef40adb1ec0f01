/*
 * Serves ad load requests from a per-ad-type instance cache, or else by creating a bid and running
 * a waterfall resolution for the placement, and keeps a background buffer filling. loadAd checks
 * the cache first and then calls loadWithPrebidding. Before startBuffering runs,
 * loadWithPrebidding loads directly through loadWithLifecycle and loadPlacement. After it, the
 * request goes as an event on the shared bufferEvents channel, with a direct load as fallback. The
 * mutable fields are written by startBuffering and loadWithPrebidding and read during loads, so
 * the latest writer's values apply to every later load.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.short
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class XMediatorAdBuffer
(
    private val dispatchers: CoroutineDispatchers,
    private val application: Application,
    retryService: RetryService,
    private val bidFactory: BidFactory,
    private val resolveWaterfallFactory: ResolveWaterfallFactory,
    private val bufferEvents: Channel<BufferEvent>,
    private val taskManager: TaskManager,
    private val adBufferLoadResultNotifierFactory: AdBufferLoadResultNotifierFactory,
    private val adInstanceCacheServiceFactory: AdInstanceCacheServiceFactory,
    ) : AdLoader {

    // Set to true by startBuffering and never reset here. From then on, loadWithPrebidding asks
    // the buffer through bufferEvents instead of loading directly.
    private var isStarted = false
    private var isBufferEnabled = false
    // Each loadWithPrebidding and startBuffering call overwrites this reference. loadPlacement
    // hands the waterfall whichever reference was stored last, not necessarily the caller's own.
    private var activityReference = WeakReference<Activity?>(null)
    private var isLazyLoad = false

    // The SupervisorJob keeps one failing child, such as a refill or a buffer worker, from
    // cancelling the scope or its sibling coroutines.
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)

    // Returns a cached ad immediately if one exists for the ad type and starts a refill in the
    // background. Otherwise it suspends for a full load of the requested placement.
    override suspend fun loadAd(
        placementId: String,
        lid: String,
        adType: AdType,
        activityReference: WeakReference<Activity?>,
        customProperties: CustomProperties,
        listener: LoadListener?,
        loadTimer: AdOpportunityTracker?,
        isBuffered: Boolean,
        isLazy: Boolean,
    ): Either<LoadError, LoadResult> {
        val placement = Placement(adType, placementId)

        // The cache is looked up by ad type only, so the cached ad may belong to a different
        // placement than placementId.
        val adInstanceCacheService = adInstanceCacheServiceFactory.findCached(adType)
        val cachedAd = adInstanceCacheService.currentAd()
        if (cachedAd != null) {
            val cachedPlacementId = cachedAd.instance.ad.placementId
            Logger.info { "Buffered ad found for $cachedPlacementId" }
            // The refill targets the placement of the ad being handed out, not the requested
            // placementId.
            val cachedPlacement = Placement(adType, placementId = cachedPlacementId)
            val cachedAdData = cachedAd.instance.ad
            val result = BufferedLoadResult(
                    adInstanceCache = adInstanceCacheService,
                    adApi = cachedAdData,
                )

            // The cached ad is served right away while the buffered placement is loaded again.
            scope.launch {
                // This launched load's returned value is dropped. The listener still receives
                // onPrebiddingFinished from it, after loadAd has already returned.
                loadWithPrebidding(
                    activityReference,
                    cachedPlacement,
                    lid,
                    customProperties,
                    isBuffered,
                    isLazy,
                    loadTimer,
                    listener
                )
            }
            return success(result)
        }

        return loadWithPrebidding(activityReference, placement, lid, customProperties, isBuffered, isLazy, loadTimer, listener)
    }

    // Runs a single bid-plus-waterfall load and wraps the notifier, placement, result and bid
    // together, so callers can both publish and inspect the outcome.
    suspend fun loadPlacement(
        placement: Placement,
        customProperties: CustomProperties,
        isBuffered: Boolean,
        isLazy: Boolean,
        eventTracker: LoadResultNotifier
    ): PlacementLoadOutcome {
        // With the toggle on, one random UUID serves as both the request uuid and the lifecycle
        // id, and the notifier learns of it at once. With it off, a shortened UUID is used and
        // lifecycleId stays null.
        val (uuid, lifecycleId) =
            if (XMediatorToggles.useClientLifecycleId) {
                val clientLifecycleId = UUID.randomUUID().toString()
                Logger.debug { "Generated lid:$clientLifecycleId - loadAd ${placement.placementId}" }
                eventTracker.onStartedBuffering(clientLifecycleId)
                clientLifecycleId to clientLifecycleId
            } else {
                UUID.randomUUID().short() to null
            }
        val bid = withContext(bufferCoroutineContext) {
            bidFactory.create(placement, uuid)
        }

        // The waterfall receives the same per-ad-type cache service that loadAd reads from.
        val waterfallLoadedFactory = WaterfallLoadedFactory(adInstanceCacheServiceFactory.findCached(placement.adType))
        val result = resolveWaterfallFactory
            .create(placement, uuid, isBuffered, isLazy, activityReference, eventTracker, waterfallLoadedFactory)
            .execute(lifecycleId, bid, customProperties)

        val outcome = PlacementLoadOutcome(eventTracker, placement, result, bid)
        // The lid prefix appears only when a lifecycle id exists. Fill is true exactly when the
        // result is Either.Success.
        Logger.info {
            "${if (lifecycleId == null) "" else "(lid:$lifecycleId)"} Fill = ${outcome.result is Either.Success} $placement"
        }
        return outcome
    }

    // Creates a fresh notifier per call and attaches the opportunity tracker when one is given.
    // After the load, it either publishes the result the notifier held back or marks the notifier
    // completed.
    suspend fun loadWithLifecycle(
        placement: Placement,
        lid: String,
        customProperties: CustomProperties,
        isBuffered: Boolean,
        isLazy: Boolean,
        adOpportunityTracker: AdOpportunityTracker?
    ): PlacementLoadOutcome {
        val newTracker = adBufferLoadResultNotifierFactory.create(placement, lid)
        if (adOpportunityTracker != null) {
            newTracker.attachAdOpportunityTracker(adOpportunityTracker)
        }

        val result = loadPlacement(placement, customProperties, isBuffered, isLazy, newTracker)
        val pendingResult = newTracker.pendingResult
        if (pendingResult != null) {
            newTracker.publish(pendingResult)
        } else newTracker.isCompleted = true

        // The task manager is told about every finished load, whether or not it filled.
        taskManager.onPlacementLoaded(placement)

        return result
    }

    suspend fun loadWithPrebidding(
        activityReference: WeakReference<Activity?>,
        placement: Placement,
        lid: String,
        customProperties: CustomProperties,
        isBuffered: Boolean,
        isLazy: Boolean,
        loadTimer: AdOpportunityTracker?,
        listener: LoadListener?
    ): Either<LoadError, LoadResult> {
        this.activityReference = activityReference

        // Before startBuffering, there is no buffer to ask, so the placement loads inline.
        return if (!isStarted) {
            Logger.info { "Loading $placement - Buffer not started" }
            val result = loadWithLifecycle(placement, lid, customProperties, isBuffered, isLazy, loadTimer)
            listener?.onPrebiddingFinished(result.notifier.toPrebiddingResult())
            result.result
        } else {
            val event = BufferEvent.GetAdBufferEvent(placement, loadTimer)
            Logger.debug { "Send event of get ad buffer for ${placement.placementId} with job ${event.job}" }
            bufferEvents.send(event)
            // This suspends until the event's job completes. The result is read only afterwards,
            // and a null result falls back to a direct load.
            event.job.join()

            val result = event.result ?: run {
                Logger.info { "Loading $placement - No ad buffered for this placement" }
                loadWithLifecycle(placement, lid, customProperties, isBuffered, isLazy, loadTimer)
            }
            listener?.onPrebiddingFinished(result.notifier.toPrebiddingResult())
            result.result
        }

    }

    // Flags are set before the coroutine launches, so loads issued right after this call already
    // go through bufferEvents.
    override fun startBuffering(
        isBufferEnabled: Boolean,
        isLazy: Boolean,
        activityReference: WeakReference<Activity?>,
        bufferConfiguration: BufferConfiguration
    ) {
        this.isBufferEnabled = isBufferEnabled
        this.activityReference = activityReference
        this.isLazyLoad = isLazy
        this.isStarted = true
        Logger.info { "Init for ${bufferConfiguration.placements.map { it.placement.placementId }}" }

        scope.launch {
            // All workers share one task channel, and each task sent is received by just one of
            // them.
            val workerCount = bufferConfiguration.concurrency.workers
            val taskChannel = Channel<BufferConfig>(Channel.BUFFERED)

            repeat(workerCount) {
                launch {
                    runBufferWorker(taskChannel = taskChannel, bufferEvents = bufferEvents, adBuffer = this@XMediatorAdBuffer)
                }
            }

            // The task manager feeds taskChannel and applies the configured retry settings.
            taskManager.start(taskChannel, bufferConfiguration.retry)

            // Lazy placements (banners excluded) are queued in the task manager, once per buffered slot.
            val lazyLoadPlacements =
                bufferConfiguration.placements
                    .filter { !(it.placement.adType == AdType.BANNER || !it.isLazy )  }
                    .sortedWith(LazyPlacementComparator())
                    .flatMap { config ->
                        List(size = config.bufferSize) { config.placement }
                    }.also { lazyLoadPlacements ->
                        taskManager.addPlacements(lazyLoadPlacements)
                    }

            // Eager placements (banners excluded) are requested right away, once per buffered slot.
            val eagerLoadPlacements =
                bufferConfiguration.placements
                    .filter { !(it.placement.adType == AdType.BANNER || it.isLazy )  }
                    .sortedWith(EagerPlacementComparator())
                    .flatMap { config ->
                        List(size = config.bufferSize) { config.placement }
                    }

            // Each placement appears once per buffer slot. For example, an eager placement with
            // bufferSize 3 produces three NeedsBufferEvent sends. Each send may suspend until the
            // receiver has room.
            for (placement in eagerLoadPlacements) {
                bufferEvents.send(BufferEvent.NeedsBufferEvent(placement))
            }

        }
    }
}
