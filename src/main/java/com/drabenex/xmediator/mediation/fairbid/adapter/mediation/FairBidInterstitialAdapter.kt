/*
 * Adapts a FairBid interstitial placement, whose callbacks are routed through InterstitialManager.
 * onLoad registers this adapter's listener for the placement. If another listener already holds
 * the placement, the load fails with "already_used" instead. After registering, the SDK's
 * availability check decides synchronously between loaded and failed. Later availability callbacks
 * merge custom parameters from the result, and onShowed passes those parameters to the SDK.
 * onDestroy unregisters only if this instance did the registering.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.mediation

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.adapter.InterstitialManager
import com.drabenex.xmediator.mediation.fairbid.domain.contract.FairBidCustomListener
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidLoadParams
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.drabenex.xmediator.mediation.fairbid.domain.entities.toCustomParams
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.ShowOptions

internal class FairBidInterstitialAdapter(
    private val loadParams: FairBidLoadParams,
    private val xifa: String
) : InterstitialAdapter() {

    private val tag = "Interstitial"
    private val placementId = loadParams.placementId
    /**
     * Set only when this instance registers, so onDestroy does not remove a listener that some
     * other adapter registered for the same placement.
     */
    private var isRegistered = false

    /**
     * Filled only by onAvailable through putAll, so a repeated key keeps its latest value. If
     * onAvailable never fires, the map is still empty when the ad is shown.
     */
    private val customParams: MutableMap<String, String> = mutableMapOf()

    private val listener = object : FairBidCustomListener {
        override fun onAvailable(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBid) { "$tag Requesting $placementId" }
            // The xifa given to the constructor goes into every parameter set built here.
            customParams.putAll(fairBidResult.toCustomParams(xifa))
            loadListener?.onLoaded(fairBidResult.loadInfo)
        }

        override fun onUnavailable(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBid) { "$tag onFailedToLoad" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed())
        }

        override fun onClick(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onClick placementId: $placementId" }
            showListener?.onClicked()
        }

        override fun onShow(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBid) { "$tag onShow" }
            showListener?.onShowed()
        }

        override fun onShowFailure(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBid) { "$tag onShowFailure reason: ${fairBidResult.reason}" }
            // The reason's enum constant name, lowercased, becomes the error name.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(errorName = fairBidResult.reason.name.lowercase()))
        }

        override fun onHide(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onHide placementId: $placementId" }
            showListener?.onDismissed()
        }
    }

    /**
     * Availability is asked of the SDK on each call; nothing is cached here.
     */
    override fun isReady(): Boolean = Interstitial.isAvailable(placementId)

    override fun onLoad() {
        XMediatorLogger.info(Category.fairBid) { "$tag Requesting $placementId" }
        // This check runs before registering, so a rejected load leaves isRegistered false and
        // onDestroy will not unregister anything.
        if (InterstitialManager.isAlreadyRegistered(placementId)) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = "ALREADY_USED".lowercase()))
        } else {
            isRegistered = true
            InterstitialManager.registerMediationListener(placementId, listener)
            // On this synchronous path the load info comes from loadParams, whereas onAvailable
            // reports the info carried by the SDK result.
            if (Interstitial.isAvailable(placementId)) {
                loadListener?.onLoaded(loadParams.loadInfo)
                XMediatorLogger.info(Category.fairBid) { "$tag onLoaded isAvailable $placementId v2" }
            } else {
                // Reports code 9001 with the message "already_loaded" when the placement is
                // registered but not yet available.
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(9001, "already_loaded"))
                XMediatorLogger.info(Category.fairBid) { "$tag onFailedToLoad isNotAvailable $placementId v2" }
            }
        }
    }

    override fun onShowed(activity: Activity) {
        // Passes the custom parameters gathered so far by onAvailable along with the activity
        // supplied by the caller.
        Interstitial.show(placementId, ShowOptions().apply {
            customParameters = customParams
        }, activity)
    }

    override fun onDestroy() {
        XMediatorLogger.info(Category.fairBid) { "$tag onDestroy placementId: $placementId" }
        // Skipped when onLoad was refused or never ran, because isRegistered is still false.
        if (isRegistered) InterstitialManager.unregisterMediationListener(placementId)
    }
}
