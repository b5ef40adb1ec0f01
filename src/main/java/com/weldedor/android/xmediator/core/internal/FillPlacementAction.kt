/*
 * Decides, for one placement, whether the cache should load another ad or mark the placement
 * complete.
 */
package com.weldedor.android.xmediator.core.internal

import kotlinx.coroutines.launch

internal class FillPlacementAction(private val cache: AdCacheManager, private val placementId: String, private val loader: AdPlacement) : () -> Unit {
    override fun invoke() {
        AdLogTags.debug(cache.logTag, FillStartLog(placementId))

        val cacheManagerStates: List<PlacementStateEntry>? = cache.stateTracker?.getPlacementStates()
        val placementState =
            cacheManagerStates?.size ?: 0
        val isTotalCacheFull = cache.cacheLimit <= cache.cachedAds.size
        // Example: with minAds 3, two states, cacheLimit 5 and five cached ads, the cache is full,
        // so the placement is marked COMPLETED instead of loading.
        if (placementState < cache.minAds && !isTotalCacheFull) {
            cache.scope.launch {
                cache.loadFill(loader)
            }
        } else {
            cache.stateTracker?.updateState(placementId, PlacementState.COMPLETED, StateFilter.ANY)
            AdLogTags.debug(cache.logTag, FillEndLog(placementId, placementState, isTotalCacheFull))
        }
    }
}
