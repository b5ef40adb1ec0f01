/*
 * Connects one core rewarded adapter instance to the shared LevelPlay rewarded handler. onLoad
 * registers the inner Listener with the handler, which sets the price floor and starts a load. The
 * Listener turns SDK callbacks into calls on the base class's load, show and reward listeners.
 * Showing calls IronSource directly, either with or without the ad space as the placement name.
 * onDestroy unregisters the Listener.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toAdapterLoadError
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

internal class LevelPlayRewardedAdapter(
    private val loadParams: LevelPlayLoadParams
) : RewardedAdapter(), ShowableFromAdSpace {
    /**
     * One instance is kept for the adapter's whole life, so onDestroy removes the same key that
     * onLoad added. This field is also the strong reference that keeps the handler's weak
     * reference alive.
     */
    private val listener = Listener()

    override fun isReady(): Boolean = run {
            XMediatorLogger.debug(debugCategory) { "isReady" }
            // This is SDK-wide, so it can be true because of a load started by another adapter.
            LevelPlayRewardedHandler.isReady
        }

    override fun onLoad() {
        XMediatorLogger.debug(debugCategory) { "onLoad" }
        LevelPlayRewardedHandler.add(listener, loadParams)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(debugCategory) { "onShowed" }
        IronSource.showRewardedVideo(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        XMediatorLogger.debug(debugCategory) { "onShowed with adSpace: $adSpace" }
        // The ad space string is passed to the SDK as the placement name.
        IronSource.showRewardedVideo(activity, adSpace)
    }

    override fun onDestroy() {
        XMediatorLogger.debug(debugCategory) { "onDestroy" }
        LevelPlayRewardedHandler.remove(listener)
    }

    private inner class Listener : LevelPlayRewardedListenerCallbacks {
        override fun onAdReady(adInfo: AdInfo?) {
            // Reports the network name and the eCPM extras from the SDK's ad info. When adInfo is
            // null, networkName is null.
            loadListener?.onLoaded(
                AdapterLoadInfo(
                    networkName = adInfo?.adNetwork,
                    extras = adInfo?.getEcpm().toExtrasMap()
                )
            )
        }

        override fun onAdLoadFailed(error: IronSourceError?) {
            // The SDK error is converted even when it is null.
            loadListener?.onFailedToLoad(error.toAdapterLoadError())
        }

        override fun onAdOpened(adInfo: AdInfo?) {
            showListener?.onShowed()
        }

        override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
            // The error code and message are copied across. Both are null when the SDK passes no
            // error.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    adapterCode = error?.errorCode,
                    errorName = error?.errorMessage
                )
            )
        }

        override fun onAdClicked(placement: Placement, adInfo: AdInfo?) {
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: AdInfo?) {
            showListener?.onDismissed()
        }

        override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
            // The reward goes to the separate reward listener, not to the show listener.
            rewardListener?.onEarnReward()
        }

        override fun onAdImpression(impressionData: ImpressionData) {
            showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
        }
    }
}
