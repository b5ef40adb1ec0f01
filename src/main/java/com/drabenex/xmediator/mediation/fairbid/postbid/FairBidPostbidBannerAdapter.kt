/*
 * Connects a FairBid banner placement to the mediation banner adapter contract. load first asks
 * BannerManager whether the placement already has a listener registered. If it does not, load
 * exposes a FrameLayout sized from bannerSize as view, registers the listener, and has FairBid
 * show the banner into that container. FairBid results come back through the listener: a positive
 * net payout reports both loaded and shown, and anything else reports a load failure. isRegistered
 * records whether loading got past the duplicate check, and destroy cleans up only in that case.
 */
package com.drabenex.xmediator.mediation.fairbid.postbid

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.adapter.BannerManager
import com.drabenex.xmediator.mediation.fairbid.domain.contract.FairBidCustomListener
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.drabenex.xmediator.mediation.fairbid.utils.dpToPx
import com.drabenex.xmediator.mediation.fairbid.utils.fairBidPostbid
import com.drabenex.xmediator.mediation.fairbid.utils.toFairBidBannerSize
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.banner.BannerOptions
import java.util.Locale

class FairBidPostbidBannerAdapter(
    private val loadParams: FairBidPostbidBannerLoadParams,
    private val activity: Activity,
    private val bannerSize: BannerSize,
) : BannerAdapter {

    /**
     * Becomes true only in loadBanner, so a load rejected as a duplicate leaves disposeBanner with
     * nothing to unregister or destroy.
     */
    private var isRegistered = false

    @VisibleForTesting
    internal val placementId = loadParams.placementId

    private val priceFloor: String? = loadParams.priceFloor

    @VisibleForTesting
    internal val tag = "BannerAdapter"

    /**
     * The container is sized in pixels from bannerSize's dp width and height. It is handed to
     * FairBid through placeInContainer and becomes view only once a load starts.
     */
    private val viewGroup: FrameLayout = FrameLayout(activity).apply {
        layoutParams = FrameLayout.LayoutParams(
            bannerSize.width.dpToPx(),
            bannerSize.height.dpToPx()
        )
    }

    /**
     * Stays null until loadBanner runs, and disposeBanner sets it back to null.
     */
    override var view: View? = null

    override var networkImpressionAware: Boolean = false

    override var loadListener: LoadableListener? = null

    override var showListener: AdapterShowListener? = null

    /**
     * Once registered with BannerManager, it receives FairBid callbacks for placementId and
     * forwards them to the load and show listeners.
     */
    private val listener = object : FairBidCustomListener {
        override fun onAvailable(fairBidResult: FairBidResult.Success) {
            val impressionData = fairBidResult.impressionData

            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onAvailable placementId: $placementId netPayout: ${impressionData.netPayout}"
            }

            // A payout of zero or less, for example 0.0, counts as unusable impression data and is
            // reported as a load failure instead of an ad.
            if (impressionData.netPayout > 0) {
                // Banner.show already puts the ad in the container, so availability reports loaded
                // and showed together.
                loadListener?.onLoaded(fairBidResult.loadInfo)
                showListener?.onShowed()
            } else {
                XMediatorLogger.info(Category.fairBidPostbid) {
                    "$tag onAvailable placementId: $placementId invalid netPayout: ${impressionData.netPayout}"
                }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = "invalid_impression_data"))
            }
        }

        override fun onUnavailable(fairBidResult: FairBidResult.Error) {
            // The error enum's constant name, lowercased with the root locale so the text does not
            // depend on the device language.
            val reason = fairBidResult.reason.name.lowercase(Locale.ROOT)
            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onUnavailable placementId: $placementId reason: $reason"
            }

            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = reason))
        }

        override fun onClick(placementId: String) {
            showListener?.onClicked()
        }
    }

    override fun load() {
        // If BannerManager already holds a listener for this placement, the load fails with reason
        // already_used. Nothing is registered, shown or marked for disposal.
        if (BannerManager.isAlreadyRegistered(placementId)) {
            XMediatorLogger.info(Category.fairBidPostbid) {
                tag + " OnLoad placementId: $placementId already registered"
            }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = "ALREADY_USED".lowercase(Locale.ROOT)))
            return
        }
        loadBanner()
    }

    private fun loadBanner() {
        XMediatorLogger.info(Category.fairBidPostbid) {
            tag + " loadBanner placementId: $placementId requesting"
        }

        // view and isRegistered are set before the request so destroy can clean up even before any
        // callback arrives. The listener is registered before Banner.show so callbacks caused by
        // the show can reach it.
        view = viewGroup
        isRegistered = true
        BannerManager.registerMediationListener(placementId, listener)
        Banner.show(placementId, getBannerOptions(), activity)
    }

    /**
     * The options place the banner in viewGroup, turn automatic refresh off and map the size from
     * bannerSize. A price floor, when present, goes in as the custom parameter floor_price;
     * otherwise no custom parameters are set.
     */
    private fun getBannerOptions() =
        BannerOptions().placeInContainer(viewGroup)
            .setRefreshMode(BannerOptions.RefreshMode.OFF)
            .withSize(bannerSize.toFairBidBannerSize())
            .apply {
                loadParams.priceFloor?.let { setCustomParameters(mapOf("floor_price" to it)) }
            }

    override fun destroy() {
        XMediatorLogger.info(Category.fairBidPostbid) {
            tag + " onDestroy placementId: $placementId | isRegistered: $isRegistered"
        }
        disposeBanner()
    }

    /**
     * Only when this adapter registered does it unregister the listener, destroy the FairBid
     * banner and clear view.
     */
    private fun disposeBanner() {
        if (isRegistered) {
            BannerManager.unregisterMediationListener(placementId)
            Banner.destroy(loadParams.placementId)
            view = null
        }
    }
}
