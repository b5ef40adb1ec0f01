/*
 * Turns a FairBid auction win into the parameter maps and BidderAdapterResponse that the mediation
 * core consumes. toSuccessResult wraps ImpressionData as a FairBidResult.Success. getBidderAdapter
 * then reads that result to build the server params (winning partner and request id), the local
 * params and a partner name looked up in the BidSlot.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import android.view.ViewGroup
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerView
import java.util.UUID

/**
 * Keys for the maps built below; any code reading these maps must use the same strings.
 */
const val AUCTION_ID_KEY = "auction_id"
const val CREATIVE_ID_KEY = "creative_id"
const val PLACEMENT_ID_KEY = "placement_id"
const val SUB_NETWORK_NAME_KEY = "sub_network_name"
const val WINNER_PARTNER_ID_KEY = "winner_partner_id"
const val VIEW_GROUP_KEY = "view_group"
const val BANNER_VIEW = "banner_view"

internal fun FairBidResult.Success.toServerParams(): Map<String, String> {
    return mapOf(
        WINNER_PARTNER_ID_KEY to winningPartnerId,
        AUCTION_ID_KEY to requestId
    )
}

/**
 * A null demandSource falls back to "unknown". Each call draws a fresh random
 * internalImpressionId, so two calls on the same impression give different ids.
 */
internal fun ImpressionData.toSuccessResult(placementId: String) = FairBidResult.Success(
    placementId = placementId,
    winningPartnerId = demandSource ?: "unknown",
    ecpm = getEcpm(),
    requestId = requestId,
    internalImpressionId = UUID.randomUUID().toString(),
    impressionData = this,
)

/**
 * Scales the per-impression payout to a per-thousand figure, so a netPayout of 0.002 gives an eCPM
 * of 2.0.
 */
internal fun ImpressionData.getEcpm() = netPayout * 1000

internal fun FairBidResult.Success.toLocalParams() = buildMap {
    put(PLACEMENT_ID_KEY, placementId)
    put(SUB_NETWORK_NAME_KEY, winningPartnerId)
    // The creative id key is left out entirely when FairBid gives no creative id.
    impressionData.creativeId?.let { put(CREATIVE_ID_KEY, it) }
}

internal fun String.toLocalParams(viewGroup: ViewGroup) = mapOf(
    PLACEMENT_ID_KEY to this,
    VIEW_GROUP_KEY to viewGroup
)

internal fun BannerView.toLocalParams(placementId: String) = mutableMapOf<String, Any>(
    BANNER_VIEW to this,
    PLACEMENT_ID_KEY to placementId
)

internal fun FairBidResult.Success.getBidderAdapter(bidSlot: BidSlot): Either<AdapterLoadError, BidderAdapterResponse> =
    success(
        BidderAdapterResponse(
            ecpm = ecpm.toFloat(),
            localParams = toLocalParams(),
            serverParams = toServerParams(),
            type = bidSlot.bidType,
            partnerId = winningPartnerId.findTrackName(bidSlot)
        )
    )

/**
 * Works like the overload above, but its local params carry the placement id and the caller's
 * ViewGroup, with no sub-network or creative id.
 */
internal fun FairBidResult.Success.getBidderAdapter(bidSlot: BidSlot, viewGroup: ViewGroup): Either<AdapterLoadError, BidderAdapterResponse> =
    success(
        BidderAdapterResponse(
            ecpm = ecpm.toFloat(),
            localParams = placementId.toLocalParams(viewGroup),
            serverParams = toServerParams(),
            type = bidSlot.bidType,
            partnerId = winningPartnerId.findTrackName(bidSlot)
        )
    )

internal fun String?.findTrackName(bidSlot: BidSlot): String? {
    // Returns the name of the first bid partner whose id equals the receiver, or null when
    // bidPartners is null or nothing matches.
    return bidSlot.bidPartners?.find { it.id == this ?: "" }?.name
}
