/*
 * Models a FairBid load outcome. Success carries the winning partner, eCPM, ids and impression
 * data, and Error pairs a placement id with a Reason.
 */
package com.drabenex.xmediator.mediation.fairbid.domain.entities

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.mediation.fairbid.utils.getEcpm
import com.fyber.fairbid.ads.ImpressionData

sealed class FairBidResult {
    data class Success(
        val placementId: String,
        val winningPartnerId: String,
        val ecpm: Double,
        val requestId: String,
        val internalImpressionId: String,
        val impressionData: ImpressionData
    ) : FairBidResult() {
        /**
         * The winning partner fills the sub-network slot, and the impression's eCPM is attached
         * under reported_ecpm.
         */
        val loadInfo: AdapterLoadInfo
            get() = AdapterLoadInfo(
                impressionData.creativeId,
                winningPartnerId,
                mapOf(
                    "reported_ecpm" to impressionData.getEcpm()
                )
            )
    }

    data class Error(
        val placementId: String,
        val reason: Reason
    ) : FairBidResult()
}
