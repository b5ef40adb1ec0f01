/*
 * Declares what a LevelPlayRewarded handler forwards to each adapter, passing the SDK's AdInfo,
 * IronSourceError and Placement types unchanged. Placement is non-null for clicks but nullable for
 * rewards, and AdInfo is nullable throughout.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

/**
 * Receives the rewarded events a LevelPlayRewarded handler forwards.
 */
internal interface LevelPlayRewardedListenerCallbacks {
    fun onAdReady(adInfo: AdInfo?)

    fun onAdLoadFailed(error: IronSourceError?)

    fun onAdOpened(adInfo: AdInfo?)

    fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?)

    fun onAdClicked(placement: Placement, adInfo: AdInfo?)

    fun onAdClosed(adInfo: AdInfo?)

    fun onAdRewarded(placement: Placement?, adInfo: AdInfo?)

    fun onAdImpression(impressionData: ImpressionData)
}
