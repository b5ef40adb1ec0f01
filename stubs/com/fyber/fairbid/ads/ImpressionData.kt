// Stand-in for the FairBid SDK (com.fyber.fairbid.ads): what FairBid tells about an ad it filled.
package com.fyber.fairbid.ads

data class ImpressionData(
    val netPayout: Double,
    val demandSource: String?,
    val requestId: String,
    val creativeId: String?
) {
    internal companion object {
        /** What is known of a placement with no ad: nothing was paid. */
        fun none(placementId: String) = ImpressionData(0.0, null, "", null)
    }
}
