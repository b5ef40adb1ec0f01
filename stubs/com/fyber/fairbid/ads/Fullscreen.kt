// Stand-in for the FairBid SDK (com.fyber.fairbid.ads): interstitial and rewarded ads. A request
// asks Demand for a bid; the filled ad stays available until shown. Show puts it on
// standin.AdScreen, where the user's click, watching to the end and closing come back as listener
// calls; a rewarded ad tells on close whether its video was watched to the end.
package com.fyber.fairbid.ads

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import standin.AdScreen

interface FullscreenListener {
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onClick(placementId: String)
    fun onHide(placementId: String)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onAvailable(placementId: String)
    fun onUnavailable(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
}

interface InterstitialListener : FullscreenListener

interface RewardedListener : FullscreenListener {
    fun onCompletion(placementId: String, userRewarded: Boolean)
}

open class FullscreenAds internal constructor() {
    internal var listener: FullscreenListener? = null
    private val available = ConcurrentHashMap<String, ImpressionData>()

    fun request(placementId: String, options: RequestOptions? = null) {
        available[placementId]?.let { return listener?.onAvailable(placementId) ?: Unit }
        val (ad, _) = Demand.auction(placementId, options?.customParameters)
        if (ad == null) return listener?.onUnavailable(placementId) ?: Unit
        listener?.onRequestStart(placementId, ad.requestId)
        available[placementId] = ad
        listener?.onAvailable(placementId)
    }

    fun isAvailable(placementId: String) = available.containsKey(placementId)

    fun getImpressionData(placementId: String) = available[placementId] ?: ImpressionData.none(placementId)

    fun show(placementId: String, options: ShowOptions?, activity: Activity) {
        val ad = available[placementId] ?: return listener?.onShowFailure(placementId, ImpressionData.none(placementId)) ?: Unit
        var watched = false
        val screenAd = object : AdScreen.Ad {
            override fun onClick() { listener?.onClick(placementId) }
            override fun onVideoEnd() { watched = true }
            override fun onClose() {
                (listener as? RewardedListener)?.onCompletion(placementId, watched)
                listener?.onHide(placementId)
            }
        }
        if (!AdScreen.show(screenAd)) return listener?.onShowFailure(placementId, ad) ?: Unit
        available.remove(placementId)
        listener?.onShow(placementId, ad)
    }
}

object Interstitial : FullscreenAds() {
    fun setInterstitialListener(listener: InterstitialListener?) { this.listener = listener }
}

object Rewarded : FullscreenAds() {
    fun setRewardedListener(listener: RewardedListener?) { this.listener = listener }
}
