/*
 * Connects a FairBid rewarded placement to the mediation RewardedAdapter for postbid. onLoad
 * registers the anonymous FairBidCustomListener with RewardedManager for the placement and
 * requests an ad at the load params' price floor. The SDK's callbacks then reach that listener,
 * which forwards them to loadListener, showListener or rewardListener. onAvailable fills
 * customParams from the result and xifa, and onShowed sends that map through ShowOptions, so a
 * show is meant to follow a successful load. isRegistered records whether this instance registered
 * a listener, and onDestroy relies on it.
 */
package com.drabenex.xmediator.mediation.fairbid.postbid

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.adapter.RewardedManager
import com.drabenex.xmediator.mediation.fairbid.domain.contract.FairBidCustomListener
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidLoadParams
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.drabenex.xmediator.mediation.fairbid.domain.entities.toCustomParams
import com.drabenex.xmediator.mediation.fairbid.utils.RequestOptionsExtensions
import com.drabenex.xmediator.mediation.fairbid.utils.fairBidPostbid
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.ShowOptions

class FairBidPostbidRewardedAdapter(loadParams: FairBidLoadParams, xifa: String) : RewardedAdapter() {

    private val tag = "Rewarded"
    private val placementId = loadParams.placementId
    private val priceFloor = loadParams.priceFloor
    /**
     * Filled only in onAvailable, so it stays empty until a load succeeds; putAll overwrites
     * matching keys if availability is reported again.
     */
    private val customParams = mutableMapOf<String, String>()
    /**
     * Stays false when onLoad finds the placement already registered, so onDestroy never removes a
     * listener that this instance did not register.
     */
    private var isRegistered = false

    /**
     * Readiness is asked of the SDK on each call, not tracked from the callbacks.
     */
    override fun isReady(): Boolean = Rewarded.isAvailable(placementId)

    override fun onLoad() {
        XMediatorLogger.info(Category.fairBidPostbid) { "$tag Requesting $placementId" }
        // Only one listener can be registered per placement at a time
        if (RewardedManager.isAlreadyRegistered(placementId)) {
            // The reason becomes "already_used", and no request is sent, so no SDK callback
            // follows for this load.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = "ALREADY_USED".lowercase()))
        } else {
            isRegistered = true
            RewardedManager.registerMediationListener(placementId, listener)
            Rewarded.request(placementId, RequestOptionsExtensions.withPriceFloor(priceFloor))
        }
    }

    override fun onShowed(activity: Activity) {
        // The same ShowOptions instance, carrying the parameters gathered at load, is what
        // Rewarded.show receives.
        with(ShowOptions()) {
            customParameters = customParams
            Rewarded.show(placementId, this, activity)
        }
    }

    override fun onDestroy() {
        XMediatorLogger.info(Category.fairBidPostbid) { "$tag onDestroy placementId: $placementId" }
        if (isRegistered) RewardedManager.unregisterMediationListener(placementId)
    }

    private val listener = object : FairBidCustomListener {
        override fun onAvailable(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBidPostbid) { "$tag onAvailable placementId: $placementId" }
            customParams.putAll(fairBidResult.toCustomParams(xifa))
            loadListener?.onLoaded(fairBidResult.loadInfo)
        }

        override fun onUnavailable(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBidPostbid) { "$tag onUnavailable placementId: $placementId error: $fairBidResult" }
            // The FairBid error is only logged; the load error built here carries no reason taken
            // from it.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed())
        }

        // This parameter shadows the placementId field, so the log shows the id the SDK reports;
        // onEarnReward and onHide do the same.
        override fun onClick(placementId: String) {
            XMediatorLogger.info(Category.fairBidPostbid) { "$tag onClick placementId: $placementId" }
            showListener?.onClicked()
        }

        override fun onShow(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBidPostbid) { "$tag onShow placementId: $placementId userId: $xifa" }
            showListener?.onShowed()
        }

        override fun onShowFailure(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBidPostbid) { "$tag onShowFailure placementId: $placementId error: $fairBidResult" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed())
        }

        override fun onEarnReward(placementId: String) {
            XMediatorLogger.info(Category.fairBidPostbid) { "$tag onEarnReward placementId: $placementId" }
            rewardListener?.onEarnReward()
        }

        override fun onHide(placementId: String) {
            XMediatorLogger.info(Category.fairBidPostbid) { "$tag onHide placementId: $placementId" }
            showListener?.onDismissed()
        }
    }
}
