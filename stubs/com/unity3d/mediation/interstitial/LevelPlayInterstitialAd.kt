// Stand-in for the Unity LevelPlay SDK (com.unity3d.mediation.interstitial): the new-API interstitial,
// one ad per object. A load needs an ad unit id and is filled as the ironSource stand-in fills
// interstitials; show puts the ad on standin.AdScreen and reports its impression.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import standin.AdScreen

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
}

class LevelPlayInterstitialAd(val adUnitId: String) {
    private var listener: LevelPlayInterstitialAdListener? = null
    private var adInfo: LevelPlayAdInfo? = null

    fun setListener(listener: LevelPlayInterstitialAdListener?) {
        this.listener = listener
    }

    fun isAdReady(): Boolean = adInfo != null

    /**
     * Unlike the LevelPlay SDK, which loads over the network and calls back later, this stub
     * reports the result at once on the calling thread.
     */
    fun loadAd() {
        val error = if (adUnitId.isBlank()) null else IronSource.fillError(IronSource.AD_UNIT.INTERSTITIAL)
        adInfo = null
        when {
            adUnitId.isBlank() -> listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, 626, "Invalid ad unit id"))
            error != null -> listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, error.errorCode, error.errorMessage))
            else -> {
                val ad = IronSource.newAdInfo(IronSource.AD_UNIT.INTERSTITIAL)
                adInfo = LevelPlayAdInfo(adUnitId, ad.auctionId, ad.adNetwork, ad.revenue, ad.precision)
                listener?.onAdLoaded(adInfo!!)
            }
        }
    }

    /**
     * The activity goes unused: the SDK opens its ad over it, while this stub only puts the ad on
     * AdScreen.
     */
    fun showAd(activity: Activity, placementName: String? = null) {
        val ad = adInfo ?: return
        val screenAd = object : AdScreen.Ad {
            override fun onClick() { listener?.onAdClicked(ad) }
            override fun onVideoEnd() {}
            override fun onClose() { listener?.onAdClosed(ad) }
        }
        if (!AdScreen.show(screenAd)) {
            return listener?.onAdDisplayFailed(LevelPlayAdError(adUnitId, IronSource.ERROR_SCREEN_BUSY, "Another ad is on screen"), ad) ?: Unit
        }
        adInfo = null
        listener?.onAdDisplayed(ad)
        IronSource.reportImpression(ImpressionData(ad.auctionId, "interstitial", ad.adNetwork, placementName, ad.revenue, ad.precision))
    }
}
