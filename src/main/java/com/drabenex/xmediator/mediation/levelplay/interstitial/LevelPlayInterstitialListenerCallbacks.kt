package com.drabenex.xmediator.mediation.levelplay.interstitial

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * Receives the interstitial events LevelPlayInterstitialHandler fans out, plus the impressions routed
 * to it by LevelPlayImpressionDataHandler.
 */
interface LevelPlayInterstitialListenerCallbacks {
    fun onAdReady(adInfo: AdInfo?)

    fun onAdLoadFailed(error: IronSourceError?)

    fun onAdOpened(adInfo: AdInfo?)

    fun onAdShowSucceeded(adInfo: AdInfo?)

    fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?)

    fun onAdClicked(adInfo: AdInfo?)

    fun onAdClosed(adInfo: AdInfo?)

    fun onAdImpression(impressionData: ImpressionData)
}
