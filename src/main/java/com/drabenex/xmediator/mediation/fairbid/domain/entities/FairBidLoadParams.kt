/*
 * Turns a raw map of load parameters into FairBidLoadParams. It returns an InvalidConfiguration
 * error, after logging the whole map, when placement_id is missing, is not a String or is blank,
 * and a success otherwise. Consent parsing is handed to Consent.createFrom, and loadInfo
 * repackages creativeId and subNetworkName as AdapterLoadInfo.
 */
package com.drabenex.xmediator.mediation.fairbid.domain.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid

data class FairBidLoadParams(
    val placementId: String,
    val verbose: Boolean,
    val consent: Consent,
    val auctionId: String? = null,
    val subNetworkName: String,
    val creativeId: String?,
    val priceFloor: String?
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, FairBidLoadParams> {
            val placementId = params["placement_id"] as? String
            // A missing value becomes the string "null", so verbose is false unless the value
            // reads "true", in any letter case.
            val verbose = params["verbose"].toString().toBoolean()
            val consent = Consent.createFrom(params)
            // auction_id and _pf accept any type and are stringified, so a numeric floor 1.5
            // becomes "1.5". Keys cast with as? become null when they are not Strings.
            val auctionId = params["auction_id"]?.toString()
            // price floor
            val priceFloor = params["_pf"]?.toString()
            // Falls back to "unknown" when the key is absent or not a String.
            val subNetworkName = params["sub_network_name"] as? String ?: "unknown"
            val creativeId = params["creative_id"] as? String

            // A whitespace-only id such as "  " is rejected as well as null.
            return if (placementId.isNullOrBlank()) {
                XMediatorLogger.error(Category.fairBid) { "Invalid FairBid load params: $params" }
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                success(
                    FairBidLoadParams(
                        placementId,
                        verbose,
                        consent,
                        auctionId,
                        subNetworkName,
                        creativeId,
                        priceFloor
                    )
                )
            }
        }
    }

    val loadInfo: AdapterLoadInfo
        get() = AdapterLoadInfo(
            creativeId,
            subNetworkName
        )
}
