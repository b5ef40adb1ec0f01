/*
 * Turns FairBid's one global listener per format into routing by placement. The init of each
 * object registers a single listener with the FairBid SDK for its format, and that listener
 * forwards each callback to the doOn* methods inherited from AdManager, keyed by placement id.
 * Because the SDK holds one listener per format, init has to run before that format's callbacks
 * can reach anyone, and setting it again replaces the listener with another that routes the same
 * way.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter

import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.InterstitialListener
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.RewardedListener
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener

/** Routes FairBid's interstitial callbacks to the listener registered for each placement. */
object InterstitialManager : AdManager() {
    override val tag = "InterstitialManager"

    override fun init() = Interstitial.setInterstitialListener(object : InterstitialListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) = doOnShow(placementId, impressionData)
        override fun onClick(placementId: String) = doOnClick(placementId)
        override fun onHide(placementId: String) = doOnHide(placementId)
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) = doOnShowFailure(placementId, impressionData)
        // Availability carries the placement's impression data, read from the SDK at the moment
        // the placement becomes available.
        override fun onAvailable(placementId: String) = doOnAvailable(placementId, Interstitial.getImpressionData(placementId))
        override fun onUnavailable(placementId: String) = doOnUnavailable(placementId)
        // Request starts are not routed anywhere.
        override fun onRequestStart(placementId: String, requestId: String) {}
    })
}

/** Routes FairBid's rewarded callbacks, the completion included, by placement. */
object RewardedManager : AdManager() {
    override val tag = "RewardedManager"

    override fun init() = Rewarded.setRewardedListener(object : RewardedListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) = doOnShow(placementId, impressionData)
        override fun onClick(placementId: String) = doOnClick(placementId)
        override fun onHide(placementId: String) = doOnHide(placementId)
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) = doOnShowFailure(placementId, impressionData)
        override fun onAvailable(placementId: String) = doOnAvailable(placementId, Rewarded.getImpressionData(placementId))
        override fun onUnavailable(placementId: String) = doOnUnavailable(placementId)
        override fun onRequestStart(placementId: String, requestId: String) {}
        // Only the rewarded format has a completion callback, and userRewarded is passed along as
        // given.
        override fun onCompletion(placementId: String, userRewarded: Boolean) = doOnCompletion(placementId, userRewarded)
    })
}

/** Routes the callbacks of banners shown through Banner.show by placement; a loaded banner is available. */
object BannerManager : AdManager() {
    override val tag = "BannerManager"

    override fun init() = Banner.setBannerListener(object : BannerListener {
        override fun onRequestStart(placementId: String, requestId: String) {}
        // For banners a load counts as availability, together with the impression data the SDK
        // holds for the placement at that moment.
        override fun onLoad(placementId: String) = doOnAvailable(placementId, Banner.getImpressionData(placementId))
        override fun onShow(placementId: String, impressionData: ImpressionData) = doOnShow(placementId, impressionData)
        // Every banner error is routed as unavailability, and the BannerError itself is not passed
        // on.
        override fun onError(placementId: String, bannerError: BannerError) = doOnUnavailable(placementId)
        override fun onClick(placementId: String) = doOnClick(placementId)
    })
}
