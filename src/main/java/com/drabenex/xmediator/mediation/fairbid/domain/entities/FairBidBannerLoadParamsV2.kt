/*
 * Works like the ViewGroup-based banner parameters, but requires a FairBid BannerView under
 * "banner_view". The same InvalidConfiguration result is returned when either that view or the
 * placement id is missing or has the wrong type.
 */
package com.drabenex.xmediator.mediation.fairbid.domain.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.fyber.fairbid.ads.banner.BannerView

data class FairBidBannerLoadParamsV2(
    val placementId: String,
    val verbose: Boolean,
    val consent: Consent,
    val bannerView: BannerView,
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, FairBidBannerLoadParamsV2> {
            val placementId: String? = params["placement_id"] as? String

            if (placementId == null) {
                return AdapterLoadError.InvalidConfiguration.error()
            }

            // A ViewGroup passed here does not count, because the cast to BannerView yields null
            // and the load is rejected.
            val bannerView: BannerView? = params["banner_view"] as? BannerView

            if (bannerView == null) {
                return AdapterLoadError.InvalidConfiguration.error()
            }

            // A value of "yes" or 1 gives false. Only text equal to "true", ignoring case, enables
            // verbose.
            val verbose = params["verbose"].toString().toBoolean()

            val consent = Consent.createFrom(params)

            return FairBidBannerLoadParamsV2(
                placementId = placementId,
                verbose = verbose,
                consent = consent,
                bannerView = bannerView
            ).success()
        }
    }
}
