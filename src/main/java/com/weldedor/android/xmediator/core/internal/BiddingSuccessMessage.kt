/*
 * Builds, only when invoked, a bidding success log line with the name, placement id, elapsed value
 * and tracking name.
 */
package com.weldedor.android.xmediator.core.internal

internal class BiddingSuccessMessage(
    private val adInstance: Bidder,
    private val bidder: PartnerRequest,
    private val elapsedMillis: LoadedAd2,
    private val trackingName: String
) : () -> Any {

    override fun invoke(): Any {
        return "(${adInstance.name}) (pid:${bidder.placementId}) Bidding success in $elapsedMillis ms with tracking name $trackingName"
    }
}
