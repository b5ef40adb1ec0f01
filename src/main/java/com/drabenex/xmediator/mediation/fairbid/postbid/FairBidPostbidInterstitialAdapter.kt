/*
 * Adapts a FairBid interstitial placement to the mediation interstitial lifecycle of onLoad, then
 * onShowed with an activity, then onDestroy. onLoad rejects a placement that InterstitialManager
 * already has a listener for. Otherwise it registers the listener and requests the ad with the
 * optional price floor. The availability callback stores custom parameters, built from the result
 * and xifa, in customParams, and onShowed later passes them through ShowOptions. Show, show
 * failure, click and hide callbacks are forwarded to showListener.
 */
package com.drabenex.xmediator.mediation.fairbid.postbid

import android.app.Activity
import androidx.annotation.VisibleForTesting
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
import com.drabenex.xmediator.mediation.fairbid.utils.RequestOptionsExtensions
import com.drabenex.xmediator.mediation.fairbid.utils.fairBidPostbid
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.ShowOptions
import java.util.Locale

class FairBidPostbidInterstitialAdapter(loadParams: FairBidLoadParams, xifa: String) :
    InterstitialAdapter() {

    /**
     * Set only after the duplicate check passes, so onDestroy unregisters only a listener this
     * adapter added.
     */
    private var isRegistered = false

    @VisibleForTesting
    internal val tag = "Interstitial"

    @VisibleForTesting
    internal val placementId = loadParams.placementId
    private val priceFloor: String? = loadParams.priceFloor
    /**
     * Filled by onAvailable and read by onShowed. Because putAll is used, a later availability
     * overwrites matching keys and keeps the others.
     */
    private val customParams = mutableMapOf<String, String>()

    /**
     * Readiness comes straight from FairBid's availability for the placement, not from whether
     * this adapter's load callback has fired.
     */
    override fun isReady(): Boolean = Interstitial.isAvailable(placementId)

    private val listener = object : FairBidCustomListener {
        override fun onAvailable(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onAvailable placementId: $placementId"
            }

            // The parameters are captured here because the later show call needs them.
            customParams.putAll(fairBidResult.toCustomParams(xifa))

            loadListener?.onLoaded(fairBidResult.loadInfo)
        }

        override fun onUnavailable(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onUnavailable placementId: $placementId"
            }
            // The FairBid error reason is not passed on, so the failure carries only
            // RequestFailed's default fields.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed()
            )
        }

        override fun onClick(placementId: String) {
            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onClick placementId: $placementId"
            }
            showListener?.onClicked()
        }

        override fun onShow(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onShow placementId: $placementId xifa: $xifa"
            }
            showListener?.onShowed()
        }

        override fun onShowFailure(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onShowFailure placementId: $placementId reason: ${fairBidResult.reason}"
            }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    errorName = fairBidResult.reason.name.lowercase(Locale.ROOT)
                )
            )
        }

        override fun onHide(placementId: String) {
            XMediatorLogger.info(Category.fairBidPostbid) {
                "$tag onHide placementId: $placementId"
            }
            showListener?.onDismissed()
        }
    }

    override fun onLoad() {
        XMediatorLogger.info(Category.fairBidPostbid) {
            tag + " Requesting " + placementId
        }
        // A rejected load leaves isRegistered false, so onDestroy will not unregister anything.
        if (InterstitialManager.isAlreadyRegistered(placementId)) {
            loadListener?.onFailedToLoad(
                error = AdapterLoadError.RequestFailed(reason = "ALREADY_USED".lowercase(Locale.ROOT))
            )
            return
        }

        // Marked before registering so onDestroy unregisters even if no callback has arrived yet.
        isRegistered = true
        InterstitialManager.registerMediationListener(placementId, listener)
        // The request options are built from priceFloor, which may be null.
        Interstitial.request(placementId, RequestOptionsExtensions.withPriceFloor(priceFloor))
    }

    override fun onShowed(activity: Activity) {
        // Passes the parameters collected on availability. If onAvailable never ran, the map is
        // empty.
        Interstitial.show(
            placementId,
            ShowOptions().apply {
                setCustomParameters(customParams)
            },
            activity
        )
    }

    override fun onDestroy() {
        XMediatorLogger.info(Category.fairBidPostbid) {
            tag + " onDestroy placementId: $placementId"
        }
        // Only the listener is unregistered. Unlike the banner adapter, no FairBid destroy call is
        // made.
        if (isRegistered) InterstitialManager.unregisterMediationListener(placementId)
    }
}
