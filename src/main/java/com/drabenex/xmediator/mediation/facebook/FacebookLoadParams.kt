package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * One Audience Network placement: "placement_id" (required), the bid "payload" when a server
 * auction won it, and "test" ("true" turns on the SDK's test mode).
 */
data class FacebookLoadParams(val placementId: String, val payload: String?, val isTest: Boolean) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, FacebookLoadParams> {
            val values: Map<String, *> = params
            val placementId = values["placement_id"] as? String
            if (placementId.isNullOrBlank()) return error(AdapterLoadError.InvalidConfiguration)
            val payload = (values["payload"] as? String)?.takeIf { it.isNotBlank() }
            return success(FacebookLoadParams(placementId, payload, values["test"]?.toString().toBoolean()))
        }
    }
}
