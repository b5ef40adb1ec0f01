/*
 * Plugs FairBid interstitials into the shared bidding flow. InterstitialManager tracks the
 * listeners, while availability, impression data and requests go straight to the SDK's static
 * Interstitial calls for the given placement.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.bidder

import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.mediation.fairbid.adapter.InterstitialManager
import com.drabenex.xmediator.mediation.fairbid.domain.contract.AdManagerContract
import com.fyber.fairbid.ads.Interstitial

internal class FairBidInterstitialBidderAdapter(
    bidderConfiguration: BidderConfiguration
) : FairBidBidderAdapter(bidderConfiguration) {

    /**
     * This tag prefixes every log line the shared flow writes for interstitials.
     */
    override val tag = "InterstitialBidding"

    override val adManager: AdManagerContract = InterstitialManager

    override fun getImpressionData(placementId: String) = Interstitial.getImpressionData(placementId)

    override fun isAvailable(placementId: String) = Interstitial.isAvailable(placementId)

    override fun doRequest(placementId: String) {
        Interstitial.request(placementId)
    }
}
