package com.drabenex.xmediator.mediation.fairbid.domain.contract

import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult

/** What an adapter hears about its placement; only availability must be handled. */
interface FairBidCustomListener {
    fun onAvailable(fairBidResult: FairBidResult.Success)

    fun onUnavailable(fairBidResult: FairBidResult.Error)

    fun onClick(placementId: String) {}

    fun onShow(fairBidResult: FairBidResult.Success) {}

    fun onShowFailure(impressionResult: FairBidResult.Error) {}

    fun onHide(placementId: String) {}

    fun onEarnReward(placementId: String) {}
}
