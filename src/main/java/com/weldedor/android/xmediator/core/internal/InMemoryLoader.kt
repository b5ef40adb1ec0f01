/*
 * Returns one filler per ad cache type, creating it on the first request and reusing it afterwards
 * from a map shared by every instance of this class. The adRepoFillerRefactor toggle decides what
 * gets built: an AdRepositoryFiller with its own SharedFiller(1), or an AdCacheManager that may
 * share one SharedFiller across types. The constructor factories supply each type's cache service
 * and resolver.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

internal class InMemoryLoader(
    private val adCacheServiceFactory: LoggerFactory,
    private val adPlacementResolverFactory: AdRequestFactory,
    private val adPlacementProviderFactory: EventBus,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val uuidProvider: () -> String,
    private val memoryAwareService: MemoryAwareService

) {
    fun getOrCreate(adCacheType: AdCacheType): AdFillerListener =
        if (XMediatorToggles.adRepoFillerRefactor) {
            val adCacheService = adCacheServiceFactory(adCacheType)
            // computeIfAbsent runs the builder at most once per key, so an entry made under either
            // toggle value keeps being returned for that type even after the toggle changes.
            adCaches.computeIfAbsent(adCacheType.toString()) {
                val adPlacementResolver = adPlacementResolverFactory(adCacheType)
                // The provider receives the same cache service instance that is handed to the
                // filler.
                val adPlacementProvider = AdPlacementProviderFactory(adCacheService, adCacheType)
                AdRepositoryFiller(
                    adCacheType,
                    adCacheService,
                    adPlacementResolver,
                    adPlacementProvider,
                    uuidProvider,
                    coroutineDispatchers,
                    createRetryPlacementStrategy(coroutineDispatchers, adCacheType),
                    SharedFiller(1)
                )
            }
        } else {
            adCaches.computeIfAbsent(adCacheType.toString()) {
                val adCacheService = adCacheServiceFactory(adCacheType)
                val resolver = adPlacementResolverFactory(adCacheType)
                // memoryAwareService is passed only when the memory-aware filler toggle is on;
                // otherwise it is null.
                AdCacheManager(
                    cacheService = adCacheService,
                    resolver = resolver,
                    adPlacementProviderFactory = adPlacementProviderFactory,
                    coroutineDispatchers = coroutineDispatchers,
                    uuidProvider = uuidProvider,
                    adCacheType = adCacheType,
                    retryPlacementManager = RetryPlacementManager(coroutineDispatchers, adCacheType),
                    configuration = AdConfiguration,
                    // One filler is shared by every ad cache type once a preloading limit is configured
                    fillerChecker = AdConfiguration.cacheSettings.preloadingAdsLimit.takeIf { it != null }?.let {
                        // The first configured limit fixes the shared filler. With a limit of 3,
                        // the first type creates SharedFiller(3) and later types reuse it even if
                        // the limit changes. A null limit leaves fillerChecker null.
                        sharedFiller.get() ?: SharedFiller(it).also { sf ->
                            sharedFiller.set(sf)
                        }
                    },
                    memoryAwareService = memoryAwareService.takeIf { XMediatorToggles.adRepositoryMemoryAwareFillerEnabled }
                )

            }
        }

    companion object {
        /**
         * Entries are keyed by adCacheType.toString(), so types with equal string forms share one
         * entry.
         */
        private val adCaches: ConcurrentHashMap<String, AdFillerListener> = ConcurrentHashMap()
        /**
         * Holds the SharedFiller used on the AdCacheManager path. It stays null until a preloading
         * limit is first seen.
         */
        private val sharedFiller = AtomicReference<SharedFiller?>()
    }
}
