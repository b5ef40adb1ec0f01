/*
 * Fans IronSource manual-load rewarded video callbacks out to every adapter listener that is
 * registered. register() installs this object as the SDK's manual rewarded listener. add() stores
 * a listener in a concurrent map, keyed by its hash code string and held weakly, then starts an
 * SDK load. Each SDK callback is logged and passed to every stored listener that has not been
 * collected. The load is SDK-wide, so onAdReady reaches all stored listeners and not only the one
 * that asked, and closing or failing to show may trigger a reload.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.LevelPlayToggles
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class LevelPlayManualRewardedHandler : LevelPlayRewarded,
    LevelPlayRewardedVideoManualListener {
    /**
     * Listeners are held weakly, so a listener that has been garbage collected is skipped by
     * get(). ConcurrentHashMap lets the callbacks iterate over the map while add or remove run on
     * other threads without a ConcurrentModificationException.
     */
    private val listeners: ConcurrentHashMap<String, WeakReference<LevelPlayRewardedListenerCallbacks>> =
        ConcurrentHashMap()

    /**
     * Reports the SDK-wide availability of a rewarded video, not the state of any one listener.
     */
    override val isReady: Boolean
        get() = IronSource.isRewardedVideoAvailable()

    override fun register() {
        // Until this runs, the callbacks below are not routed to this handler.
        IronSource.setLevelPlayRewardedVideoManualListener(this)
    }

    override fun add(listener: LevelPlayRewardedListenerCallbacks, loadParams: LevelPlayLoadParams) {
        // Adding the same listener again replaces its entry. Every add starts a new load, even
        // when an ad is already available.
        listeners[listener.id()] = WeakReference(listener)
        IronSource.loadRewardedVideo()
    }

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {
        listeners.remove(listener.id())
    }

    override fun onAdReady(adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "onAdReady: $adInfo" }
        // Every stored listener is told an ad is ready, because they all share the single SDK
        // load.
        listeners.values.forEach { it.get()?.onAdReady(adInfo) }
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        XMediatorLogger.info(Category.levelPlay) { "onAdLoadFailed: $error" }
        listeners.values.forEach { it.get()?.onAdLoadFailed(error) }
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "onAdOpened: $adInfo" }
        listeners.values.forEach { it.get()?.onAdOpened(adInfo) }
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        XMediatorLogger.warning(Category.levelPlay) { "onAdShowFailed: $adInfo, error: $error" }
        listeners.values.forEach { it.get()?.onAdShowFailed(error, adInfo) }
        // Runs after the listeners are notified, so they see the failure before any new load
        // starts.
        reloadIfNeeded()
    }

    override fun onAdClicked(placement: Placement, adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "onAdClicked: $placement, $adInfo" }
        listeners.values.forEach { it.get()?.onAdClicked(placement, adInfo) }
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "onAdClosed: $adInfo" }
        listeners.values.forEach { it.get()?.onAdClosed(adInfo) }
        // Reloading after close makes an ad available for the next show when the toggle is on.
        reloadIfNeeded()
    }

    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "onAdRewarded: $placement, $adInfo" }
        listeners.values.forEach { it.get()?.onAdRewarded(placement, adInfo) }
    }

    override fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "onAdImpression: $impressionData" }
        listeners.values.forEach { it.get()?.onAdImpression(impressionData) }
    }

    // Key under which a listener is stored in the listeners map
    private fun LevelPlayRewardedListenerCallbacks.id() = this.hashCode().toString()

    /**
     * Reloads only when the fullscreen reload toggle is set. Otherwise a new load waits for the
     * next add().
     */
    private fun reloadIfNeeded() {
        if (LevelPlayToggles.reloadFullscreenEnabled) {
            XMediatorLogger.debug(Category.levelPlay) { "Reloading rewarded video" }
            IronSource.loadRewardedVideo()
        }
    }
}
