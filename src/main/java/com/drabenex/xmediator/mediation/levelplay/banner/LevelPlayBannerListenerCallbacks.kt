/*
 * Callbacks that a banner consumer implements to receive events that LevelPlayBannerHandler
 * forwards from the IronSource banner listener, plus onViewReadyToShow, which hands over the
 * banner layout.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError

internal interface LevelPlayBannerListenerCallbacks {

    fun onAdLoaded(adInfo: AdInfo?)

    fun onAdLoadFailed(error: IronSourceError?)

    fun onAdScreenPresented(adInfo: AdInfo?)

    fun onAdClicked(adInfo: AdInfo?)

    fun onAdImpression(impressionData: ImpressionData)

    fun onAdScreenDismissed(adInfo: AdInfo?)

    /**
     * May receive null when no banner is cached.
     */
    fun onViewReadyToShow(view: IronSourceBannerLayout?)

}
