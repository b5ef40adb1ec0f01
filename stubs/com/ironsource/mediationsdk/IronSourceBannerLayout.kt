// Stand-in for the ironSource SDK (com.ironsource.mediationsdk): the legacy banner view. A load is
// filled as IronSource's other ad units are; the banner's impression is reported when it is first on
// screen, and a tap on it is a click that leaves the application.
package com.ironsource.mediationsdk

import android.app.Activity
import android.widget.FrameLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener

class ISBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = ISBannerSize(320, 50)
        @JvmField val RECTANGLE = ISBannerSize(300, 250)
    }
}

class IronSourceBannerLayout internal constructor(activity: Activity, val size: ISBannerSize) : FrameLayout(activity) {
    var levelPlayBannerListener: LevelPlayBannerListener? = null
    private var placement: String? = null
    private var adInfo: AdInfo? = null
    private var displayed = false

    init {
        setOnClickListener {
            adInfo?.let {
                levelPlayBannerListener?.onAdClicked(it)
                levelPlayBannerListener?.onAdLeftApplication(it)
            }
        }
    }

    fun setPlacementName(placementName: String) {
        placement = placementName
    }

    internal fun load() {
        val error = IronSource.fillError(IronSource.AD_UNIT.BANNER)
        adInfo = if (error == null) IronSource.newAdInfo(IronSource.AD_UNIT.BANNER) else null
        displayed = false
        if (error == null) levelPlayBannerListener?.onAdLoaded(adInfo) else levelPlayBannerListener?.onAdLoadFailed(error)
        if (isAttachedToWindow) display()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        display()
    }

    private fun display() {
        val ad = adInfo ?: return
        if (displayed) return
        displayed = true
        IronSource.reportImpression(ImpressionData(ad.auctionId, ad.adUnit, ad.adNetwork, placement, ad.revenue, ad.precision))
    }
}
