// Stand-in for the ironSource SDK (com.ironsource.mediationsdk.sdk): the LevelPlay legacy listeners.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

interface LevelPlayInterstitialListener {
    fun onAdReady(adInfo: AdInfo?)
    fun onAdLoadFailed(error: IronSourceError?)
    fun onAdOpened(adInfo: AdInfo?)
    fun onAdShowSucceeded(adInfo: AdInfo?)
    fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?)
    fun onAdClicked(adInfo: AdInfo?)
    fun onAdClosed(adInfo: AdInfo?)
}

interface LevelPlayRewardedVideoBaseListener {
    fun onAdOpened(adInfo: AdInfo?)
    fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?)
    fun onAdClicked(placement: Placement, adInfo: AdInfo?)
    fun onAdClosed(adInfo: AdInfo?)
    fun onAdRewarded(placement: Placement?, adInfo: AdInfo?)
}

interface LevelPlayRewardedVideoManualListener : LevelPlayRewardedVideoBaseListener {
    fun onAdReady(adInfo: AdInfo?)
    fun onAdLoadFailed(error: IronSourceError?)
}

interface LevelPlayRewardedVideoListener : LevelPlayRewardedVideoBaseListener {
    fun onAdAvailable(adInfo: AdInfo?)
    fun onAdUnavailable()
}

interface LevelPlayBannerListener {
    fun onAdLoaded(adInfo: AdInfo?)
    fun onAdLoadFailed(error: IronSourceError?)
    fun onAdClicked(adInfo: AdInfo?)
    fun onAdLeftApplication(adInfo: AdInfo?)
    /**
     * IronSourceBannerLayout never calls this or onAdScreenDismissed. The SDK calls them when a
     * banner opens and closes a full-screen view.
     */
    fun onAdScreenPresented(adInfo: AdInfo?)
    fun onAdScreenDismissed(adInfo: AdInfo?)
}
