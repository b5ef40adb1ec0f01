/*
 * Validates adapter initialization settings, turning the "asset_key" entry into an OguryInitParams
 * or an InvalidConfiguration error.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class OguryInitParams(val assetKey: String) {

    override fun toString() = "{assetKey: $assetKey}"

    companion object {
        fun createFrom(
            params: Map<String, String>?,
        ): Either<AdapterLoadError.InvalidConfiguration, OguryInitParams> {
            val assetKey = params?.get("asset_key")

            // A null map, a missing key, an empty string or whitespace such as "  " all end in the
            // error branch.
            return if (assetKey.isNullOrBlank())
                error(AdapterLoadError.InvalidConfiguration)
            else
                success(OguryInitParams(assetKey))
        }
    }
}
