package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

private const val DEFAULT_MEDIATION_NAME = "XMediator"

/**
 * The placements to initialise with ("placement_ids", comma separated, may be empty) and the name
 * the SDK is told the mediator goes by ("mediation_name").
 */
internal data class FacebookInitParams(val placementIds: Collection<String>, val mediationName: String) {
    companion object {
        /** A null map gives InvalidConfiguration. */
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, FacebookInitParams> {
            val values: Map<String, *> = params ?: return error(AdapterLoadError.InvalidConfiguration)
            val placementIds = (values["placement_ids"] as? String).orEmpty()
                .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val mediationName = (values["mediation_name"] as? String)?.takeIf { it.isNotBlank() } ?: DEFAULT_MEDIATION_NAME
            return success(FacebookInitParams(placementIds, mediationName))
        }
    }
}
