/*
 * Serves ad requests from a cache. A request first passes the placement validator; then an
 * observer is attached to the cache service and the filler is asked to fill the placement, and the
 * call's result comes from the observer's callback run inside wrapCallback. When the cache reports
 * an added ad, the observer polls the next entry from the cache context's service and wraps it as
 * a passive or active result, depending on the cache type. The observer detaches itself when it
 * fires, and load also removes it in a finally block.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.utils.wrapCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class CachedAdRepository(
    coroutineDispatchers: CoroutineDispatchers,
    private val cacheService: AdCacheService,
    private val fillerService: AdFillerListener,
    private val promiseFactory: com.weldedor.android.xmediator.core.internal.AdCacheContext,
    private val validator: AdRequestValidator,
    adCacheType: AdCacheType,
) : AdLoadUseCase {

    private val logTag = "${adCacheType}(adRepository)"
    /**
     * A SupervisorJob keeps one failing child from cancelling the scope; wrapCallback runs under
     * this scope's context.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.default())

    inner class CacheObserver(
        private val cacheService: AdCacheService,
        private val promiseFactory: com.weldedor.android.xmediator.core.internal.AdCacheContext,
        private val onCached: ((CacheEntry) -> Unit)?,
        private val callback: (WaterfallResult?) -> Unit,
    ) : AdCacheListener {
        override fun onAdded(added: CachedAd) {
            CacheLog.log("") { "onAdded: cache hit with $added" }
            // Detaching first means this observer handles a single add. Load's finally block
            // removes it again, so removal can happen twice.
            cacheService.removeListener(this)
            // The added ad itself is not used; the result is whatever pollNext returns, which may
            // be a different ad or null when nothing is queued.
            val parsedAdResponse = when (promiseFactory.adCacheType) {
                is AdCacheType.Passive -> {
                    val nextEntry = promiseFactory.cacheService.pollNext()
                    CacheLog.log("", PassiveEntryLog(nextEntry))
                    nextEntry?.let { passiveAd ->
                        PassiveResult(
                            cacheService = promiseFactory.cacheService,
                            cachedAd = passiveAd.ad,
                        )
                    }
                }

                is AdCacheType.Active -> {
                    val nextEntry = promiseFactory.cacheService.pollNext()
                    CacheLog.log("", ActiveEntryLog(nextEntry))
                    nextEntry?.let {
                        ActiveResult(
                            cacheService = promiseFactory.cacheService,
                            cachedAd = it.ad,
                            onCached = onCached,
                        )
                    }
                }
            }
            // A null result reaches the callback unchanged when the poll found nothing.
            callback(parsedAdResponse)
        }

        override fun toString(): String {
            return "AdRepositoryCacheObserver"
        }
    }

    /**
     * An invalid placement fails fast with NoAdSpace and never touches the cache or the filler.
     */
    override suspend fun load(adLoadData: AdRequest): Either<LoadFailure, WaterfallResult> {
        val isValid = validator.isValid(placementName = adLoadData.placement.id)
        return if (!isValid) {
            error(LoadFailure.NoAdSpace).also {
                CacheLog.log(logTag) { "No ad repository Error: ${adLoadData.placement}" }
            }
        } else {
            // Declared outside wrapCallback so that the finally block can still detach the
            // observer if the wait throws or is cancelled.
            var registeredListener: CacheObserver? = null
            return try {
                wrapCallback(scope.coroutineContext) { coroutine ->
                    CacheLog.log(logTag, RequestLog(adLoadData))
                    val adCacheListener = CacheObserver(
                        cacheService = cacheService,
                        promiseFactory = promiseFactory,
                        onCached = null,
                        callback = ResolveCallback(this, coroutine),
                    )
                    registeredListener = adCacheListener
                    // The observer is registered before fill is requested, so an ad added while
                    // filling is not missed.
                    cacheService.addListener(adCacheListener)
                    fillerService.fill(AdPlacement(adLoadData.placement.id))
                }
            } finally {
                registeredListener?.let { cacheService.removeListener(it) }
            }
        }
    }

    override suspend fun resolve(adLoadData: AdRequest): Either<LoadFailure, WaterfallResult> {
        val isValid = validator.isValid(placementName = adLoadData.placement.id)
        return if (!isValid) {
            error(LoadFailure.NoAdSpace)
                .also { CacheLog.log(logTag, NoRepositoryLog(adLoadData)) }
        } else {
            // Unlike load, no observer is registered and no fill is requested here; ResolveLoad
            // gets the repository and the request.
            return wrapCallback(scope.coroutineContext, ResolveLoad(this, adLoadData))
        }
    }

    /**
     * Closing requests a refill rather than a fill for the same placement.
     */
    override fun onClose(adLoadData: AdRequest) {
        CacheLog.log(logTag) { "#onClose ${adLoadData.placement}" }
        fillerService.refill(AdPlacement(adLoadData.placement.id))
    }
}
