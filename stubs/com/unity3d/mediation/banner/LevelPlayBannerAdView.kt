// Stand-in for the Unity LevelPlay SDK (com.unity3d.mediation.banner): the new-API banner view. A load
// needs an ad unit id and is filled as the ironSource stand-in fills banners; the banner is displayed
// (and its impression reported) when it is first on screen, and a tap on it is a click.
package com.unity3d.mediation.banner

import android.content.Context
import android.widget.FrameLayout
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdExpanded(adInfo: LevelPlayAdInfo)
    fun onAdCollapsed(adInfo: LevelPlayAdInfo)
    fun onAdLeftApplication(adInfo: LevelPlayAdInfo)
}

class LevelPlayBannerAdView(context: Context, val adUnitId: String) : FrameLayout(context) {
    private var listener: LevelPlayBannerAdViewListener? = null
    private var adSize = LevelPlayAdSize.BANNER
    private var placement: String? = null
    private var adInfo: LevelPlayAdInfo? = null
    private var displayed = false

    init {
        setOnClickListener {
            adInfo?.let {
                listener?.onAdClicked(it)
                listener?.onAdLeftApplication(it)
            }
        }
    }

    fun setBannerListener(listener: LevelPlayBannerAdViewListener?) {
        this.listener = listener
    }

    /**
     * Only stored: the SDK lays the banner out at this size, but this stub never reads it.
     */
    fun setAdSize(adSize: LevelPlayAdSize) {
        this.adSize = adSize
    }

    fun setPlacementName(placementName: String) {
        placement = placementName
    }

    /**
     * Unlike the LevelPlay SDK, which loads over the network and calls back later, this stub
     * reports the result at once on the calling thread.
     */
    fun loadAd() {
        val error = if (adUnitId.isBlank()) null else IronSource.fillError(IronSource.AD_UNIT.BANNER)
        displayed = false
        adInfo = null
        when {
            adUnitId.isBlank() -> listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, 626, "Invalid ad unit id"))
            error != null -> listener?.onAdLoadFailed(LevelPlayAdError(adUnitId, error.errorCode, error.errorMessage))
            else -> {
                val ad = IronSource.newAdInfo(IronSource.AD_UNIT.BANNER)
                adInfo = LevelPlayAdInfo(adUnitId, ad.auctionId, ad.adNetwork, ad.revenue, ad.precision)
                listener?.onAdLoaded(adInfo!!)
                if (isAttachedToWindow) display()
            }
        }
    }

    fun destroy() {
        listener = null
        adInfo = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        display()
    }

    private fun display() {
        val ad = adInfo ?: return
        if (displayed) return
        displayed = true
        listener?.onAdDisplayed(ad)
        IronSource.reportImpression(ImpressionData(ad.auctionId, "banner", ad.adNetwork, placement, ad.revenue, ad.precision))
    }
}
