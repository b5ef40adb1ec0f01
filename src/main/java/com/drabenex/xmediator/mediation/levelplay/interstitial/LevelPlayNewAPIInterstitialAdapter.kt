/*
 * Runs a LevelPlay interstitial through the LevelPlayInterstitialAd API for the core's
 * InterstitialAdapter. onLoad sets the interstitial price floor, creates the ad, attaches the
 * inner Listener and starts loading. The Listener maps the SDK's load, display, click and close
 * events onto loadListener and showListener. Showing goes through the held ad, with or without an
 * ad space, and onDestroy detaches the listener and drops the ad.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayNewAPILoadParams
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.ironsource.mediationsdk.IronSource
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

/**
 * One LevelPlayInterstitialAd per adapter, for the params' ad unit. Impressions of the new API are
 * not routed to it (LevelPlayImpressionDataHandler drops them), so the core counts its own.
 */
internal class LevelPlayNewAPIInterstitialAdapter(
    private val loadParams: LevelPlayNewAPILoadParams
) : InterstitialAdapter(), ShowableFromAdSpace {
    /**
     * Null before the first load and after destroy; the show calls do nothing then.
     */
    private var interstitialAd: LevelPlayInterstitialAd? = null

    /**
     * False whenever no ad is held.
     */
    override fun isReady(): Boolean = interstitialAd?.isAdReady() == true

    override fun onLoad() {
        XMediatorLogger.debug(Category.levelPlay) { "~Interstitial load ${loadParams.adUnitId}" }
        // Set before the ad is created so the floor applies to this load; a null floor clears the
        // earlier one.
        setPriceFloorForAdType(IronSource.AD_UNIT.INTERSTITIAL, loadParams.priceFloor)
        // Each load builds a fresh ad object and replaces the one held.
        interstitialAd = LevelPlayInterstitialAd(loadParams.adUnitId).apply {
            setListener(Listener())
            loadAd()
        }
    }

    override fun onShowed(activity: Activity) {
        interstitialAd?.showAd(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        interstitialAd?.showAd(activity, adSpace)
    }

    override fun onDestroy() {
        // The listener is detached first so that late SDK callbacks don't reach the core after
        // destroy.
        interstitialAd?.setListener(null)
        interstitialAd = null
    }

    private inner class Listener : LevelPlayInterstitialAdListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // The eCPM is revenue times 1000, so a revenue of 0.0025 is reported as 2.5 under
            // reported_ecpm.
            loadListener?.onLoaded(AdapterLoadInfo(networkName = adInfo.adNetwork, extras = adInfo.getEcpm().toExtrasMap()))
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, message = error.errorMessage))
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            showListener?.onShowed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            showListener?.onDismissed()
        }
    }
}
