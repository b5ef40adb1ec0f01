/*
 * Shares the SDK's single automatic rewarded video among several adapters. register() installs
 * this object as the LevelPlay rewarded listener, and adapters join and leave through add and
 * remove. Listeners are held weakly in a map keyed by their hash code, so a listener its adapter
 * drops without calling remove stops getting events. The last available AdInfo is cached so that a
 * late add can be answered at once.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Used unless automatic rewarded is disabled: the SDK loads by itself, so add() never requests an ad.
 * A listener added while a video is available is told at once; otherwise it waits for the next
 * onAdAvailable. Every other event is forwarded to all listeners still held.
 */
internal class LevelPlayAutomaticRewardedHandler : LevelPlayRewarded, LevelPlayRewardedVideoListener {
    /**
     * Keyed by the hash code as a string, so adding the same listener twice keeps one entry.
     */
    private val listeners: ConcurrentHashMap<String, WeakReference<LevelPlayRewardedListenerCallbacks>> =
        ConcurrentHashMap()
    /**
     * Holds the AdInfo from the latest onAdAvailable; onAdUnavailable clears it.
     */
    private var availableAdInfo: AdInfo? = null

    /**
     * Asks the SDK directly instead of relying on the cached AdInfo.
     */
    override val isReady: Boolean
        get() = IronSource.isRewardedVideoAvailable()

    override fun register() {
        IronSource.setLevelPlayRewardedVideoListener(this)
    }

    /**
     * loadParams are ignored because the SDK loads by itself.
     */
    override fun add(listener: LevelPlayRewardedListenerCallbacks, loadParams: LevelPlayLoadParams) {
        listeners[listener.id()] = WeakReference(listener)
        if (IronSource.isRewardedVideoAvailable()) {
            // Readiness comes from the SDK, so the cached AdInfo passed here may be null.
            listener.onAdReady(availableAdInfo)
        }
    }

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {
        listeners.remove(listener.id())
    }

    override fun onAdAvailable(adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "onAdAvailable: $adInfo" }
        availableAdInfo = adInfo
        // Every listener still held hears about the new ad; collected references are skipped.
        listeners.values.forEach { it.get()?.onAdReady(adInfo) }
    }

    override fun onAdUnavailable() {
        XMediatorLogger.info(Category.levelPlay) { "onAdUnavailable" }
        // Listeners are not told; they keep waiting for the next onAdAvailable.
        availableAdInfo = null
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "onAdOpened: $adInfo" }
        listeners.values.forEach { it.get()?.onAdOpened(adInfo) }
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        XMediatorLogger.warning(Category.levelPlay) { "onAdShowFailed: $adInfo, error: $error" }
        listeners.values.forEach { it.get()?.onAdShowFailed(error, adInfo) }
    }

    override fun onAdClicked(placement: Placement, adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "onAdClicked: $placement, $adInfo" }
        listeners.values.forEach { it.get()?.onAdClicked(placement, adInfo) }
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "onAdClosed: $adInfo" }
        listeners.values.forEach { it.get()?.onAdClosed(adInfo) }
    }

    /**
     * Every held listener receives the reward, not only the one that showed the ad.
     */
    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "onAdRewarded: $placement, $adInfo" }
        listeners.values.forEach { it.get()?.onAdRewarded(placement, adInfo) }
    }

    override fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "onAdImpression: $impressionData" }
        listeners.values.forEach { it.get()?.onAdImpression(impressionData) }
    }

    /**
     * The hash code is the key; for listeners that don't override hashCode, this means one key per
     * object.
     */
    private fun LevelPlayRewardedListenerCallbacks.id() = this.hashCode().toString()
}
