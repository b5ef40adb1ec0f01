/*
 * Adapts an Audience Network rewarded video ad to the mediator's RewardedAdapter contract. onLoad
 * creates the ad and starts loading it with a config that attaches RewardedListener and an
 * optional bid payload. Results arrive asynchronously through that listener, which forwards each
 * SDK event to the inherited load, show and reward listeners. The ad is created only in onLoad, so
 * isReady, onShowed and onDestroy depend on onLoad having run first.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class FacebookRewardedAdapter(private val applicationContext: Context, val params: FacebookLoadParams) :
    RewardedAdapter() {

    /**
     * Being lateinit, this throws UninitializedPropertyAccessException if it is read before onLoad
     * assigns it.
     */
    private lateinit var rewardedVideoAd: RewardedVideoAd
    /**
     * A loaded ad that the SDK has since invalidated counts as not ready.
     */
    override fun isReady(): Boolean = rewardedVideoAd.isAdLoaded && !rewardedVideoAd.isAdInvalidated

    override fun onLoad() {
        XMediatorLogger.debug(Category.facebook) { "Rewarded call onLoad placement ${params.placementId}" }
        rewardedVideoAd = RewardedVideoAd(applicationContext, params.placementId)
        // This only starts the request; success or failure is reported later through
        // RewardedListener.
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig(params.payload))
    }

    override fun onShowed(activity: Activity) {

        XMediatorLogger.debug(Category.facebook) { "Rewarded call onShowed placement ${params.placementId}" }

        // A false return is reported as a show failure right away; when it returns true, the show
        // outcome comes through the listener callbacks.
        if (!rewardedVideoAd.show()) {
            XMediatorLogger.info(Category.facebook) { "Rewarded onError placement ${params.placementId} with show false" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = "fail_to_show"))
        }
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.facebook) { "Rewarded call destroy placement ${params.placementId}" }
        rewardedVideoAd.destroy()
    }

    private fun RewardedVideoAd.buildLoadAdConfig(payload: String?): RewardedVideoAd.RewardedVideoLoadAdConfig {
        XMediatorLogger.debug(Category.facebook) { "Rewarded buildLoadAdConfig placement ${params.placementId} with payload $payload" }
        val builder = this.buildLoadAdConfig()
        builder.withAdListener(RewardedListener())
        // A null payload means no bid is attached and the load is a plain placement request.
        payload?.apply { builder.withBid(payload) }
        return builder.build()
    }

    // Still loading while a load listener is set and no show was requested yet
    private fun isLoading(): Boolean = showListener == null && loadListener != null

    /**
     * Declared inner so its callbacks can reach the adapter's params and its load, show and reward
     * listeners.
     */
    inner class RewardedListener : RewardedVideoAdListener {
        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onAdLoaded placement ${params.placementId}" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onError(ad: Ad, adError: AdError) {
            XMediatorLogger.info(Category.facebook) { "Rewarded onError placement ${params.placementId} with ${adError.errorCode}/${adError.errorMessage}" }
            // If showListener is still null and loadListener is set, the error is treated as a
            // load failure. Otherwise it becomes a show failure, which is silently dropped when
            // showListener is null.
            if (isLoading()) {
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = adError.errorCode))
            } else {
                showListener?.onFailedToShow(AdapterShowError.ShowFailed(adapterCode = adError.errorCode))
            }
        }

        override fun onAdClicked(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onAdClicked placement ${params.placementId}" }
            showListener?.onClicked()
        }

        override fun onLoggingImpression(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onLoggingImpression placement ${params.placementId}" }
            // The SDK's impression event drives both the show and impression notifications, in
            // that order.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onRewardedVideoCompleted() {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onRewardedVideoCompleted placement ${params.placementId}" }
            // The reward is granted when the video completes, which is a separate callback from
            // closing the ad.
            rewardListener?.onEarnReward()
        }

        override fun onRewardedVideoClosed() {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onRewardedVideoClosed placement ${params.placementId}" }
            showListener?.onDismissed()
        }

    }

}
