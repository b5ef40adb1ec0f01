/*
 * Connects one FairBid rewarded placement to the mediation RewardedAdapter contract. onLoad
 * registers the listener below with RewardedManager under the placement id, then checks FairBid
 * availability at once and reports loaded or failed to loadListener. The listener's callbacks pass
 * later FairBid events on to the load, show and reward listeners, and onAvailable stores custom
 * parameters that onShowed sends with the show request. onDestroy removes the registration only
 * when this instance made it.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.mediation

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
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.ShowOptions

internal class FairBidRewardedAdapter(private val loadParams: FairBidLoadParams, private val xifa: String) :
    RewardedAdapter() {
    private val tag = "Rewarded"
    /**
     * Set only after this instance has registered its listener in onLoad. onDestroy checks it, so
     * an adapter whose load was refused with "already_used" leaves the registration owned by
     * another adapter alone.
     */
    private var isRegistered = false

    private val placementId = loadParams.placementId

    /**
     * Filled from an onAvailable result, built with xifa, and given to the show options as custom
     * parameters. It stays empty if no onAvailable arrives before show, because onLoad can report
     * success from the availability check alone.
     */
    private val customParams: MutableMap<String, String> = mutableMapOf()

    private val listener: FairBidCustomListener = object : FairBidCustomListener {

        override fun onAvailable(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBid) { "$tag onAvailable $placementId " }
            // putAll merges, so a later availability overwrites matching keys and keeps the rest.
            customParams.putAll(fairBidResult.toCustomParams(xifa))
            loadListener?.onLoaded(fairBidResult.loadInfo)
        }

        override fun onUnavailable(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBid) { "$tag onUnavailable $placementId $fairBidResult" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed())
        }

        override fun onClick(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onClick $placementId" }
            showListener?.onClicked()
        }

        override fun onShow(fairBidResult: FairBidResult.Success) {
            XMediatorLogger.info(Category.fairBid) { "$tag onShow $placementId" }
            showListener?.onShowed()
        }

        override fun onShowFailure(fairBidResult: FairBidResult.Error) {
            XMediatorLogger.info(Category.fairBid) { "$tag onShowFailure $placementId $fairBidResult" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed())
        }

        override fun onEarnReward(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onEarnReward $placementId" }
            rewardListener?.onEarnReward()
        }

        override fun onHide(placementId: String) {
            XMediatorLogger.info(Category.fairBid) { "$tag onHide $placementId" }
            showListener?.onDismissed()
        }
    }

    /**
     * Asks FairBid on each call and does not use any cached load outcome, so readiness can change
     * after onLoad reported success.
     */
    override fun isReady(): Boolean = Rewarded.isAvailable(placementId)

    override fun onLoad() {
        XMediatorLogger.info(Category.fairBid) {
            "$tag Requesting $placementId"
        }

        // Only one registration per placement id is allowed here. A second adapter for the same id
        // fails at once with reason "already_used" and never touches the existing listener.
        if (RewardedManager.isAlreadyRegistered(placementId)) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = "ALREADY_USED".lowercase()))
        } else {
            isRegistered = true
            // Registration happens before the availability check so that callbacks FairBid sends
            // afterwards for this placement reach this adapter.
            RewardedManager.registerMediationListener(placementId, listener)
            // Both branches report the result right away. The listener stays registered either way
            // until onDestroy.
            Rewarded.isAvailable(placementId).also {
                if (it) {
                    loadListener?.onLoaded(loadParams.loadInfo)
                    XMediatorLogger.info(Category.fairBid) { "$tag onLoaded isAvailable $placementId v2" }
                } else {
                    loadListener?.onFailedToLoad(
                        AdapterLoadError.RequestFailed(
                            errorCode = 9001,
                            reason = "already_loaded"
                        )
                    )
                    XMediatorLogger.info(Category.fairBid) { "$tag onFailedToLoad isNotAvailable $placementId v2" }
                }
            }
        }
    }

    override fun onShowed(activity: Activity) {
        // Sends whatever customParams holds at call time, which may be an empty map.
        Rewarded.show(placementId, ShowOptions().apply { customParameters = this@FairBidRewardedAdapter.customParams }, activity)
    }

    override fun onDestroy() {
        XMediatorLogger.info(Category.fairBid) { "$tag onDestroy placementId: $placementId" }
        // Skipped when onLoad was refused or never ran, so this adapter never removes a
        // registration it did not create.
        if (isRegistered) {
            RewardedManager.unregisterMediationListener(placementId)
        }
    }

}
