package com.drabenex.xmediator.mediation.applovin.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * This class allows checking if an AppLovin instance for a given AdUnitId is currently in use or not.
 *
 * An instance is considered in use while the registered reference for its key has not been cleared.
 */
internal class MaxPreloadedAd<InstanceAd> {
    private val instanceAds = ConcurrentHashMap<String, WeakReference<InstanceAd>>()

    /**
     * Adds the Instance to check later if it is still in use or not.
     * We register the instance by a WeakReference to avoid memory leaking.
     *
     * Returns false when another live instance is already registered for the key, true otherwise.
     */
    internal fun addInstanceInUse(instanceKey: String, instanceAd: InstanceAd): Boolean {
        // A key whose referent was already garbage collected is treated as free and gets
        // overwritten below.
        if (instanceAds.containsKey(instanceKey)) {
            val instanceReference = instanceAds[instanceKey]
            // Returning false here keeps a second live instance from taking over a key the first
            // still holds.
            if (instanceReference?.get() != null) {
                return false
            }
        }

        XMediatorLogger.debug(Category.max) { "Adding instance in use for $instanceKey" }
        // Check-then-put is not atomic, so two callers racing on the same free key can both get
        // true.
        instanceAds[instanceKey] = WeakReference(instanceAd)
        return true
    }

    /**
     * Removes the Instance registered for the key when it is the given one.
     */
    internal fun removeInstance(instanceKey: String, instanceAd: InstanceAd) {
        // Only the registered instance may clear its own key, so a stale instance cannot remove a
        // newer one.
        if (instanceAds.containsKey(instanceKey)) {
            val instanceReference = instanceAds[instanceKey]
            val instance = instanceReference?.get()

            // A cleared reference is left in the map; addInstanceInUse later replaces it.
            if (instance != null && instance == instanceAd) {
                XMediatorLogger.debug(Category.max) { "Removing instance for $instanceKey" }
                instanceAds.remove(instanceKey)
            }
        }
    }
}
