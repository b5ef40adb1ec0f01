/*
 * Turns the raw mediation parameter map into banner load parameters, returning an error value
 * instead of throwing when the placement is missing.
 */
package com.drabenex.xmediator.mediation.fairbid.postbid

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Consent

private const val PRICE_FLOOR = "_pf"

data class FairBidPostbidBannerLoadParams(
    val placementId: String,
    val verbose: Boolean,
    val consent: Consent,
    val priceFloor: String?
) {

    companion object {

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, FairBidPostbidBannerLoadParams> {
            // A missing or non-string placement_id gives InvalidConfiguration. Every other key is
            // optional.
            val placementId = params["placement_id"] as? String
                ?: return AdapterLoadError.InvalidConfiguration.error()

            // Any value whose text is "true", in any letter case, gives true. An absent value
            // becomes the text "null" and gives false.
            val verbose = params["verbose"].toString().toBoolean()

            // The floor is read from the _pf key as text, so a number 1.5 becomes "1.5". An absent
            // key stays null.
            val priceFloor = params[PRICE_FLOOR]?.toString()

            val consent = Consent.createFrom(params)

            return FairBidPostbidBannerLoadParams(
                placementId = placementId,
                verbose = verbose,
                priceFloor = priceFloor,
                consent = consent,
            ).success()
        }
    }
}
