/*
 * Bridges one interstitial slot of the mediation layer to the LevelPlay SDK's single interstitial.
 * onLoad applies the price floor, makes the shared handler the SDK listener, enrolls this
 * adapter's Listener with it and then starts the SDK load. The handler passes SDK events back to
 * the Listener, which forwards them to the inherited loadListener and showListener. Readiness and
 * showing go straight to the SDK, so they concern whatever interstitial the SDK holds, not one
 * tied to this instance. onDestroy takes the Listener back out of the handler.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toAdapterLoadError
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError

class LevelPlayInterstitialAdapter(
    private val loadParams: LevelPlayLoadParams,
) : InterstitialAdapter(), ShowableFromAdSpace {

    /**
     * Kept in a field so that onLoad and onDestroy pass the same object, whose hash code is the
     * handler's key.
     */
    private val listener = Listener()

    override fun isReady(): Boolean = LevelPlayInterstitialHandler.isReady()

    override fun onLoad() {
        // Set before the load starts so the request is made with this floor.
        setPriceFloorForAdType(IronSource.AD_UNIT.INTERSTITIAL, loadParams.priceFloor)
        LevelPlayInterstitialHandler.register()
        // Registering and enrolling come before the load call so that a ready or failed callback
        // from this load reaches the Listener.
        LevelPlayInterstitialHandler.add(listener)
        IronSource.loadInterstitial()
    }

    override fun onShowed(activity: Activity) {
        IronSource.showInterstitial()
    }

    /**
     * Passes the ad space on to the SDK, while the overload above shows with no ad space.
     */
    override fun onShowed(activity: Activity, adSpace: String) {
        IronSource.showInterstitial(adSpace)
    }

    override fun onDestroy() {
        LevelPlayInterstitialHandler.remove(listener)
    }

    /**
     * Every callback uses a safe call, so an event that arrives while loadListener or showListener
     * is null is dropped.
     */
    inner class Listener : LevelPlayInterstitialListenerCallbacks {

        override fun onAdReady(adInfo: AdInfo?) {
            val ecpm = adInfo?.getEcpm()
            // The eCPM read from adInfo may be null and is turned into the extras map; the network
            // name is taken from adInfo as it is.
            loadListener?.onLoaded(AdapterLoadInfo(networkName = adInfo?.adNetwork, extras = ecpm.toExtrasMap()))
        }

        override fun onAdLoadFailed(error: IronSourceError?) {
            loadListener?.onFailedToLoad(error.toAdapterLoadError())
        }

        override fun onAdShowSucceeded(adInfo: AdInfo?) {
            showListener?.onShowed()
        }

        override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error?.errorCode, error?.errorMessage))
        }

        override fun onAdClicked(adInfo: AdInfo?) {
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: AdInfo?) {
            showListener?.onDismissed()
        }

        override fun onAdImpression(impressionData: ImpressionData) {
            showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
        }

        /**
         * Opening is not forwarded; the show listener learns of the display through
         * onAdShowSucceeded.
         */
        override fun onAdOpened(adInfo: AdInfo?) {}
    }
}
