/*
 * Routes LevelPlay banner impression data to the adapter whose load produced the same auction id,
 * holding adapters weakly so the map never keeps them alive.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import com.ironsource.mediationsdk.impressionData.ImpressionData
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Handles ad impression callbacks for LevelPlay NewAPI Banner adapters.
 */
internal object LevelPlayNewAPIBannerHandler {
    
    private var listeners: ConcurrentHashMap<String, WeakReference<LevelPlayNewAPIBannerAdapter>> = ConcurrentHashMap()
    
    fun registerForImpression(auctionId: String, adapter: LevelPlayNewAPIBannerAdapter) {
        listeners[auctionId] = WeakReference(adapter)
    }
    
    /**
     * ConcurrentHashMap tolerates removal during iteration, and every entry pointing at this
     * adapter is dropped.
     */
    fun unregister(adapter: LevelPlayNewAPIBannerAdapter) {
        listeners.entries.forEach {
            if (it.value.get() == adapter) {
                listeners.remove(it.key)
            }
        }
    }
    
    fun onAdImpression(impressionData: ImpressionData) {
        // Removing on delivery makes each auction id reach its adapter at most once, and a
        // collected adapter receives nothing.
        val adapter = listeners.remove(impressionData.auctionId)
        adapter?.get()?.onAdImpression(impressionData)
    }
}
