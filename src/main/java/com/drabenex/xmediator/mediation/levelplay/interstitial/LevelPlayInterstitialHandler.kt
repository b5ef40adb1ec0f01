/*
 * Acts as the LevelPlay interstitial listener and fans every SDK event out to each enrolled set of
 * callbacks. Adapters call register so the SDK reports to this object, then add their callbacks,
 * which are keyed by hash code and held weakly; remove drops them again. Each event is logged and
 * then delivered to every live entry, so all enrolled adapters see the same load and show results.
 * After a show failure or a close, a toggle decides whether a new interstitial load starts at
 * once.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayToggles
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object LevelPlayInterstitialHandler : LevelPlayInterstitialListener {

    /**
     * Keyed by the callback's hash code as a string, and the concurrent map lets events iterate
     * while adapters add or remove entries. An entry whose referent has been collected stays until
     * it is removed and is skipped when get returns null.
     */
    private val listeners = ConcurrentHashMap<String, WeakReference<LevelPlayInterstitialListenerCallbacks>>()

    fun isReady(): Boolean = IronSource.isInterstitialReady()

    fun register() {
        // Each call sets this object again and replaces whatever listener the SDK had before.
        IronSource.setLevelPlayInterstitialListener(this)
    }

    fun add(listener: LevelPlayInterstitialListenerCallbacks) {
        // A second callback with an equal hash code overwrites the first entry.
        listeners[listener.id()] = WeakReference(listener)
    }

    fun remove(listener: LevelPlayInterstitialListenerCallbacks) {
        listeners.remove(listener.id())
    }

    override fun onAdReady(adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "Interstitial onAdReady: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdReady(adInfo)
        }
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        XMediatorLogger.info(Category.levelPlay) { "Interstitial onAdLoadFailed: $error" }
        listeners.values.forEach {
            it.get()?.onAdLoadFailed(error)
        }
    }

    override fun onAdOpened(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Interstitial onAdOpened: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdOpened(adInfo)
        }
    }

    override fun onAdShowSucceeded(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Interstitial onAdShowSucceeded: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdShowSucceeded(adInfo)
        }
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        XMediatorLogger.warning(Category.levelPlay) { "Interstitial onAdShowFailed: adInfo: $adInfo - error: $error" }
        listeners.values.forEach {
            it.get()?.onAdShowFailed(error, adInfo)
        }
        // Runs after all callbacks have heard of the failure, so any reload it starts comes after
        // their handling.
        reloadIfNeeded()
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Interstitial onAdClicked: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdClicked(adInfo)
        }
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Interstitial onAdClosed: $adInfo" }
        listeners.values.forEach {
            it.get()?.onAdClosed(adInfo)
        }
        reloadIfNeeded()
    }


    /**
     * Unlike the methods above, this one overrides nothing from the SDK listener, yet it forwards
     * to the callbacks in the same way.
     */
    fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "Interstitial onAdImpression: impressionData=$impressionData" }
        listeners.values.forEach {
            it.get()?.onAdImpression(impressionData)
        }
    }

    /**
     * For the adapter's Listener, which does not override hashCode, this is the object's identity
     * hash.
     */
    private fun LevelPlayInterstitialListenerCallbacks.id() = hashCode().toString()

    private fun reloadIfNeeded() {
        // With the toggle off, nothing reloads and the next load waits for an adapter's onLoad.
        if (LevelPlayToggles.reloadFullscreenEnabled) {
            XMediatorLogger.debug(Category.levelPlay) { "Reloading interstitial..." }
            IronSource.loadInterstitial()
        }
    }
}
