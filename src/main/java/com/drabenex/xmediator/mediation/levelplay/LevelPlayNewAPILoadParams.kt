/*
 * Parses the same fields as LevelPlayLoadParams plus a required ad unit id, with the keys written
 * inline. createFrom fails with AdapterLoadError.InvalidConfiguration when adunit_id is missing or
 * maps to null. Any other value is stringified, so 123 becomes "123".
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.ironsource.Consent

data class LevelPlayNewAPILoadParams(
    val adUnitId: String,
    val consent: Consent,
    val adSpace: String?,
    val priceFloor: Double?
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayNewAPILoadParams> =
            params["adunit_id"]?.toString()?.let { adUnitId ->
                success(
                    LevelPlayNewAPILoadParams(
                        adUnitId = adUnitId,
                        consent = Consent.createFrom(params),
                        adSpace = params["adapter_ad_space"]?.toString(),
                        priceFloor = params["_pf"]?.toString()?.toDoubleOrNull()
                    )
                )
            } ?: error(AdapterLoadError.InvalidConfiguration)
    }
}
