/*
 * Parses the Fyber Marketplace load params from the core's map. It fails with InvalidConfiguration
 * when spot_id is missing, null or blank.
 */
package com.drabenex.xmediator.mediation.fyber

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/** The Fyber Marketplace spot to load; spot_id is required. */
data class FyberLoadParams(val spotId: String) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, FyberLoadParams> {
            // Any value is taken through toString, so the number 1234 becomes "1234".
            val spotId = params["spot_id"]?.toString()
            return if (spotId.isNullOrBlank()) AdapterLoadError.InvalidConfiguration.error()
            else FyberLoadParams(spotId).success()
        }
    }
}
