/*
 * Builds a log line marking the start of bidding, with the bidder's tag, the request id and the
 * partner.
 */
package com.weldedor.android.xmediator.core.internal

internal class StartBiddingLogMessage constructor(
    private val bidder: Bidder,
    private val partnerRequest: PartnerRequest
) : () -> String {
    override fun invoke(): String = "(${bidder.tag}) (pid:${partnerRequest.id}) Starting bidding with partner ${partnerRequest.partner}"
}
