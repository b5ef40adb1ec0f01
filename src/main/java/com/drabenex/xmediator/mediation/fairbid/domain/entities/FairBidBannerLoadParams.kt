/*
 * Builds banner load parameters, which hold the host ViewGroup, from an untyped map. A missing or
 * wrongly typed placement id or view group returns InvalidConfiguration. Otherwise the result is
 * success.
 */
package com.drabenex.xmediator.mediation.fairbid.domain.entities

import android.view.ViewGroup

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class FairBidBannerLoadParams(
    val placementId: String,
    val verbose: Boolean,
    val consent: Consent,
    val viewGroup: ViewGroup,
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, FairBidBannerLoadParams> {
            // `as?` turns both a missing key and a non-String value into null, so each leads to
            // the same configuration error.
            val placementId: String? = params["placement_id"] as? String

            if (placementId == null) {
                return AdapterLoadError.InvalidConfiguration.error()
            }

            val viewGroup: ViewGroup? = params["view_group"] as? ViewGroup

            if (viewGroup == null) {
                return AdapterLoadError.InvalidConfiguration.error()
            }

            // Any value is converted through its text. Boolean true or the string "TRUE" gives
            // true, while a missing key becomes "null" and gives false.
            val verbose = params["verbose"].toString().toBoolean()

            val consent = Consent.createFrom(params)

            return FairBidBannerLoadParams(
                placementId = placementId,
                verbose = verbose,
                consent = consent,
                viewGroup = viewGroup
            ).success()
        }
    }
}
