/*
 * Reads the load parameters for a LevelPlay ad from the raw map: consent, an optional ad space and
 * an optional price floor. createFrom never fails; an absent or unusable value just becomes null.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.ironsource.Consent

private const val AD_SPACE = "adapter_ad_space"
/**
 * The price floor is stringified and then parsed, so 1.5 or "1.5" give 1.5, while "abc" gives
 * null.
 */
private const val PRICE_FLOOR = "_pf"

data class LevelPlayLoadParams(
    val consent: Consent,
    val adSpace: String?,
    val priceFloor: Double?
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayLoadParams> =
            success(
                LevelPlayLoadParams(
                    consent = Consent.createFrom(params),
                    adSpace = params[AD_SPACE]?.toString(),
                    priceFloor = params[PRICE_FLOOR]?.toString()?.toDoubleOrNull()
                )
            )
    }
}
