/*
 * Builds one AdRepository per ad type config, reusing the factory's cache service and cache type.
 */
package com.weldedor.android.xmediator.core.internal

internal class AdPlacementProviderFactory(
    private val adCacheService: AdCacheService,
    private val adCacheType: AdCacheType,
) {
    fun createAdCache(config: AdTypeConfig): AdRepository {
        // Each call gets fresh time providers and a placement provider built from this config's
        // placement settings.
        return AdRepository(
            config,
            adCacheService,
            adCacheType,
            AdPlacementProvider(SystemTimeProvider(), config.placementSettings),
            ElapsedTimeProvider()
        )
    }
}
