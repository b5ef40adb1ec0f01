/*
 * Wraps a banner view that arrives already built in the load parameters and reports its state to
 * the mediation layer. load only checks that the activity is still reachable. If it is, load
 * attaches the SDK listener, publishes the view and reports both loaded and shown at once, using
 * the view's current impression data. Otherwise it reports failure and disposes of the view. Later
 * SDK callbacks forward clicks, errors, loads and shows to whichever listeners are set at that
 * moment. Both destroy and a failed load destroy the view and clear view.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.mediation

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidBannerLoadParamsV2
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.drabenex.xmediator.mediation.fairbid.utils.getEcpm
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.toErrorMessage
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerView
import java.lang.ref.WeakReference

internal class FairBidBannerAdapterV2(
    loadParams: FairBidBannerLoadParamsV2,
    private val activityWeakReference: WeakReference<Activity>
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var networkImpressionAware: Boolean = false
    override var showListener: AdapterShowListener? = null
    /**
     * Stays null until a load succeeds, and disposeBanner sets it back to null.
     */
    override var view: View? = null

    private val tag = "BannerAdapterV2"
    private val placementId = loadParams.placementId
    private val bannerView = loadParams.bannerView
    /**
     * Each callback reads the listener properties through safe calls when it fires, so an event
     * that arrives while no listener is assigned is logged and then dropped.
     */
    private val bannerListener = object : BannerListener {
        override fun onClick(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onClick placementId: $placementId" }
            showListener?.onClicked()
        }

        override fun onError(placementId: String, error: BannerError) {
            XMediatorLogger.error(Category.fairBid) { "$tag onError placementId: $placementId error: ${error.errorMessage} failure:${error.failure?.toErrorMessage()}" }
            // Only the SDK's error message reaches the load listener; the failure detail appears
            // only in the log.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = error.errorMessage))
        }

        override fun onLoad(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onLoad placementId: $placementId" }
            // Impression data is read from bannerView when this callback fires, so it reflects the
            // banner's state at that moment.
            loadListener?.onLoaded(bannerView.impressionData.toAdapterLoadInfo())
        }

        override fun onRequestStart(placementId: String, requestId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onRequestStart placementId: $placementId" }
        }

        override fun onShow(placementId: String, impressionData: ImpressionData) {
            XMediatorLogger.info(Category.fairBid) { "$tag onShow placementId: $placementId" }
            showListener?.onShowed()
        }
    }

    override fun load() {
        XMediatorLogger.info(Category.fairBid) { "$tag loadBanner placementId: $placementId requesting" }
        // The activity is only tested for presence; the reference is not passed to the banner.
        if (activityWeakReference.get() != null) {
            // The listener is attached before the view is published, so SDK events from here on
            // reach this adapter.
            bannerView.setBannerListener(bannerListener)
            view = bannerView
            loadListener?.onLoaded(loadInfo = bannerView.impressionData.toAdapterLoadInfo())
            showListener?.onShowed()
        } else {
            XMediatorLogger.info(Category.fairBid) { "$tag onFailedToLoad placementId: $placementId activity_not_found" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "activity_not_found"))
            // With no activity the banner is destroyed immediately, leaving view null.
            disposeBanner()
        }
    }

    override fun destroy() {
        XMediatorLogger.info(Category.fairBid) { "$tag onDestroy placementId: $placementId" }
        disposeBanner()
    }

    private fun disposeBanner() {
        bannerView.destroy()
        view = null
    }
}

/**
 * Maps creative id and demand source directly, and puts whatever getEcpm returns under the single
 * key "reported_ecpm".
 */
internal fun ImpressionData.toAdapterLoadInfo() = AdapterLoadInfo(
    creativeId,
    demandSource,
    mapOf(
        "reported_ecpm" to this.getEcpm()
    )
)
