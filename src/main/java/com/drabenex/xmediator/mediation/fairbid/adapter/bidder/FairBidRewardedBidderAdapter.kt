/*
 * Plugs FairBid rewarded ads into the shared bidding flow. RewardedManager tracks the listeners,
 * while availability, impression data and requests go straight to the SDK's static Rewarded calls
 * for the given placement.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.bidder

import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.mediation.fairbid.adapter.RewardedManager
import com.drabenex.xmediator.mediation.fairbid.domain.contract.AdManagerContract
import com.fyber.fairbid.ads.Rewarded

internal class FairBidRewardedBidderAdapter(
    bidderConfiguration: BidderConfiguration
) : FairBidBidderAdapter(bidderConfiguration) {

    /**
     * This tag prefixes every log line the shared flow writes for rewarded ads.
     */
    override val tag = "RewardedBidding"

    override val adManager: AdManagerContract = RewardedManager

    override fun getImpressionData(placementId: String) = Rewarded.getImpressionData(placementId)

    override fun isAvailable(placementId: String) = Rewarded.isAvailable(placementId)

    override fun doRequest(placementId: String) {
        Rewarded.request(placementId)
    }
}
