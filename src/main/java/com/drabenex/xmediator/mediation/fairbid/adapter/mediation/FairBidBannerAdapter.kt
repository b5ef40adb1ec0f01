/*
 * Wraps a FairBid banner that already sits in the load params' container so the core can use it as
 * a BannerAdapter. load() fails at once when BannerManager already holds a listener for the
 * placement or the activity is gone. Otherwise it registers a click listener with BannerManager,
 * exposes the container as view, and reports loaded and then showed. The isRegistered flag links
 * load and destroy: only an adapter whose load succeeded unregisters the listener and destroys the
 * FairBid banner.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.mediation

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.adapter.BannerManager
import com.drabenex.xmediator.mediation.fairbid.domain.contract.FairBidCustomListener
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidBannerLoadParams
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.fyber.fairbid.ads.Banner
import java.lang.ref.WeakReference

/**
 * The older banner path: the banner was shown into the container of the load params when it was
 * bid; this adapter exposes the container, reports its clicks through BannerManager and destroys it.
 */
internal class FairBidBannerAdapter(
    loadParams: FairBidBannerLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val bannerSize: BannerSize
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var networkImpressionAware: Boolean = false
    override var showListener: AdapterShowListener? = null
    override var view: View? = null

    private val tag = "BannerAdapter"
    private val placementId = loadParams.placementId
    private val viewGroup = loadParams.viewGroup
    /**
     * Set only on a successful load, so an adapter that failed because the placement was taken
     * never unregisters the other adapter's listener.
     */
    private var isRegistered = false

    /**
     * Only clicks are acted on; the availability callbacks are left empty.
     */
    private val listener = object : FairBidCustomListener {
        override fun onAvailable(fairBidResult: FairBidResult.Success) {}

        override fun onUnavailable(fairBidResult: FairBidResult.Error) {}

        override fun onClick(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onClick placementId: $placementId" }
            showListener?.onClicked()
        }
    }

    override fun load() {
        XMediatorLogger.info(Category.fairBid) { "$tag loadBanner placementId: $placementId size: $bannerSize" }
        when {
            // A second adapter for a placement that already has a mediation listener fails rather
            // than replacing it.
            BannerManager.isAlreadyRegistered(placementId) ->
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = "ALREADY_USED".lowercase()))
            activityWeakReference.get() == null -> {
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "activity_not_found"))
                Banner.destroy(placementId)
            }
            else -> {
                // Set before the listener is registered and the callbacks run, so a destroy()
                // started from onLoaded or onShowed still cleans up.
                isRegistered = true
                BannerManager.registerMediationListener(placementId, listener)
                view = viewGroup
                loadListener?.onLoaded(loadInfo = Banner.getImpressionData(placementId).toAdapterLoadInfo())
                // The container is already on screen, so showed is reported straight after loaded.
                showListener?.onShowed()
            }
        }
    }

    override fun destroy() {
        XMediatorLogger.info(Category.fairBid) { "$tag onDestroy placementId: $placementId" }
        if (isRegistered) {
            BannerManager.unregisterMediationListener(placementId)
            Banner.destroy(placementId)
        }
        // Cleared whether or not the load succeeded.
        view = null
    }
}
