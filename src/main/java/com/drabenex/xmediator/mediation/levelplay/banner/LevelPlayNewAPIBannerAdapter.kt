/*
 * Wraps a LevelPlay banner view as a BannerAdapter. load builds the view from a weakly held
 * activity, applies the size, price floor and optional placement, and then starts the request. An
 * inner listener turns LevelPlay callbacks into calls on loadListener and showListener. After a
 * successful load, the adapter registers its auction id with LevelPlayNewAPIBannerHandler, which
 * later hands matching impression data back through onAdImpression. destroy unregisters the
 * adapter before it tears down the view.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayNewAPILoadParams
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.toLevelPlayAdSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import java.lang.ref.WeakReference

/**
 * The activity is held weakly, so load reports a failure instead of building a view once the
 * activity has been collected.
 */
internal class LevelPlayNewAPIBannerAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val bannerSize: BannerSize,
    private val loadParams: LevelPlayNewAPILoadParams
) : BannerAdapter {

    /**
     * Null until load builds it and null again after destroy, so every use goes through safe
     * calls.
     */
    private var bannerView: LevelPlayBannerAdView? = null
    /**
     * A single inner instance, so callbacks reach this adapter's current loadListener and
     * showListener.
     */
    private val listener = Listener()

    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware = true

    override fun load() {
        XMediatorLogger.debug(Category.levelPlay) { "~Banner load" }
        val activity = activityWeakReference.get()
        if (activity == null) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(message = "MISSING_ACTIVITY")
            )
            return
        }

        bannerView = LevelPlayBannerAdView(activity, loadParams.adUnitId).apply {
            setBannerListener(listener)
            setAdSize(bannerSize.toLevelPlayAdSize())
            setPriceFloorForAdType(IronSource.AD_UNIT.BANNER, loadParams.priceFloor)
        }
        // The placement name is set only when an ad space was given.
        loadParams.adSpace?.let { bannerView?.setPlacementName(it) }
        // Published before loadAd so the view is already set when onLoaded reaches the host.
        view = bannerView
        bannerView?.loadAd()
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.levelPlay) { "~Banner destroy" }
        // Unregistering first stops a late impression for this auction from reaching an adapter
        // whose view is gone.
        LevelPlayNewAPIBannerHandler.unregister(this)
        bannerView?.destroy()
        bannerView = null
    }


    /**
     * Reached through LevelPlayNewAPIBannerHandler once impression data carries the auction id
     * registered in onAdLoaded.
     */
    fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "~Banner onAdImpression: $impressionData" }
        showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
    }

    private inner class Listener: LevelPlayBannerAdViewListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "~Banner onAdLoaded: $adInfo" }
            // Keyed by auction id, so a later load with a new auction adds another entry for this
            // adapter, and unregister clears all of them.
            LevelPlayNewAPIBannerHandler.registerForImpression(adInfo.auctionId, this@LevelPlayNewAPIBannerAdapter)
            // The eCPM from adInfo goes into the extras map, and the first AdapterLoadInfo field
            // is left null.
            loadListener?.onLoaded(
                AdapterLoadInfo(
                    null,
                    adInfo.adNetwork,
                    adInfo.getEcpm().toExtrasMap()
                )
            )
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "~Banner onAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        /**
         * Collapse is reported as a dismissal, pairing with onAdExpanded, which reports onShowed.
         */
        override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdCollapsed: $adInfo" }
            showListener?.onDismissed()
        }

        /**
         * LevelPlay's error code and message pass unchanged into ShowFailed.
         */
        override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdDisplayFailed: error=$error, adInfo=$adInfo" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    error.errorCode,
                    error.errorMessage
                )
            )
        }

        /**
         * Display only logs, because the showed event comes from onAdExpanded instead.
         */
        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdDisplayed: $adInfo" }
        }

        override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdExpanded: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdLeftApplication: $adInfo" }
        }
    }
}
