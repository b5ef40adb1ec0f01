/*
 * Keeps two bounded caches: loaded ads waiting to be shown, and waterfall configurations that may
 * be reused on a later request. Each add trims its queue to capacity, unless the XMediatorToggles
 * flag lifts the limit. Ads trimmed from the queue have their adapters destroyed. Reads take the
 * head of the queue. A configuration is handed out only when its cacheValue is at least the
 * requested CacheKey. Every step is logged under the name of the instance queue.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class AdCacheManager2(
    private val instanceCache: NamedQueue<TrackedLoad>,
    private val configurationCache: NamedQueue<CachedInstance>,
    private val capacity: Int,
) : InstanceCache, ConfigCacheService {

    /**
     * Returns the result of add, even when the new ad is then trimmed away at once.
     */
    override fun addInstance(cacheableAd: TrackedLoad): Boolean {
        log("adding $cacheableAd")
        val result = instanceCache.add(cacheableAd)
        // When the toggle is on, nothing is trimmed and the queue can grow past capacity.
        if (!XMediatorToggles.isInstanceCachingNotLimitEnabled()) {
            val excess = instanceCache.pollExcess(capacity)
            log("removing ${excess.size} size ${instanceCache.size()}")
            // Evicted ads are no longer reachable from the cache, so their adapters are destroyed
            // here to release them.
            excess.forEach { it.dataLoader.adapter.destroy() }
        }
        return result
    }

    /**
     * Removes the head, so each cached ad is handed out at most once.
     */
    override fun getBestAd(): TrackedLoad? {
        return instanceCache.poll()?.apply {
            log("getBestAd $this newSize ${instanceCache.size()}")
        }
    }

    /**
     * Looks at the head without removing it.
     */
    fun peekFirstInstance(): TrackedLoad? {
        return instanceCache.items.firstOrNull()?.apply {
            log("find $this")
        }
    }

    override fun takeConfiguration(value: CacheKey): CachedInstance? {
        // Locks on this manager so the peek and poll pair is not split by another
        // takeConfiguration call.
        synchronized(this) {
            val peekValue = configurationCache.items.firstOrNull()
            if (peekValue == null) {
                logNotBetter(peekValue, value)
                return null
            } else if (value > peekValue.waterfallInstance.cacheValue) {
                logNotBetter(peekValue, value)
                return null
            }
            val polled = configurationCache.poll()
            logPeek(polled, value)
            return polled
        }
    }

    override fun addConfigurations(waterfallConfigurations: ArrayList<CachedInstance>): Boolean {
        // Only bidding or already loaded instances can be reused from the cache
        val filteredInstances =
            waterfallConfigurations.filter { it.waterfallInstance.result?.reason == ResolutionReason.SERVER_BIDDING || it.waterfallInstance.result?.reason == ResolutionReason.ALREADY_LOADED }
        log(
            filteredInstances.joinToString(separator = " | ", prefix = "adding ${filteredInstances.size} instances ") {
                "${it.waterfallInstance.mediationConfig.partnerId}/${it.waterfallInstance.mediationConfig.adUnitId} "
            }
        )
        val result = configurationCache.addAll(filteredInstances)
        if (!XMediatorToggles.isInstanceCachingNotLimitEnabled()) {
            // Excess configurations are dropped without destroying anything; only their count is
            // logged.
            val size = configurationCache.pollExcess(capacity).size
            log("removing $size  size ${configurationCache.size()}")
        }
        return result
    }

    fun logPeek(peekValue: CachedInstance?, value: CacheKey) {
        log("peekValue ${peekValue?.waterfallInstance?.mediationConfig?.partnerId}/${peekValue?.waterfallInstance?.mediationConfig?.cacheValue} ${if (peekValue != null) "found" else "no found"} better than $value")
    }

    fun logNotBetter(
        peekValue: CachedInstance?,
        value: CacheKey,
    ) {
        log(
            (if (peekValue != null) {
                "peekValue ${peekValue.waterfallInstance.mediationConfig.partnerId}/${peekValue.waterfallInstance.mediationConfig.cacheValue} not better than "
            } else {
                "Cache is empty, not better than "
            }) + value
        )
    }

    override fun getConfigurations() =
        configurationCache.items.toList().map {
            CacheInfo(
                it.waterfallInstance.mediationConfig.adUnitId,
                it.waterfallInstance.mediationConfig.partnerId,
                it.cachedInstanceInfo.impressionId,
                it.cachedInstanceInfo.cachedCpm,
            )
        }

    /**
     * Despite the name, this consumes the entry, exactly like takeConfiguration.
     */
    override fun getConfiguration(value: CacheKey): CachedInstance? = takeConfiguration(value)

    fun log(message: String) {
        XMediatorLogger.info(Category.CacheLogTags) {
            "${instanceCache.name} -> $message "
        }
    }
}
