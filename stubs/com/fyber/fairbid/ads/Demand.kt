// Stand-in for the FairBid SDK (com.fyber.fairbid.ads): the demand behind the stand-in's auction.
// Every request for a numeric placement id on a started SDK gets a bid from this source at this net
// payout per impression, unless its floor price (eCPM, custom parameter "floor_price") is higher.
package com.fyber.fairbid.ads

import com.fyber.FairBid
import java.util.UUID

object Demand {
    private const val source = "fyber_marketplace"
    private const val netPayout = 0.0025
    private var creatives = 0

    /** The filled ad's impression data, or the failure that left the placement unfilled. */
    internal fun auction(placementId: String, customParameters: Map<String, String>?): Pair<ImpressionData?, RequestFailure?> {
        val floor = customParameters?.get("floor_price")?.toDoubleOrNull()
        return when {
            !FairBid.assertStarted() -> null to RequestFailure.NOT_STARTED
            placementId.isEmpty() || !placementId.all(Char::isDigit) -> null to RequestFailure.BAD_PLACEMENT
            floor != null && floor > netPayout * 1000 -> null to RequestFailure.NO_FILL
            else -> ImpressionData(netPayout, source, UUID.randomUUID().toString(), "creative-${++creatives}") to null
        }
    }
}

enum class RequestFailure { NOT_STARTED, BAD_PLACEMENT, NO_FILL }

fun RequestFailure.toErrorMessage(): String = when (this) {
    RequestFailure.NOT_STARTED -> "FairBid has not been started"
    RequestFailure.BAD_PLACEMENT -> "Unknown placement"
    RequestFailure.NO_FILL -> "No fill"
}
