/*
 * Parses initialization parameters from an untyped map. An app id that is missing, not a String or
 * blank is logged and rejected with InvalidConfiguration. Otherwise the app id, verbose flag and
 * consent are wrapped as success.
 */
package com.drabenex.xmediator.mediation.fairbid.domain.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid

data class FairBidInitParams(
    val appId: String,
    val verbose: Boolean,
    val consent: Consent
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, FairBidInitParams> {
            val appId: String? = params["app_id"] as? String
            // A missing key becomes "null" and gives false.
            val verbose = params["verbose"].toString().toBoolean()
            val consent = Consent.createFrom(params)

            // Unlike the banner placement check, this also rejects "" or "   ". The error log
            // includes the whole params map.
            return if (appId.isNullOrBlank()) {
                XMediatorLogger.error(Category.fairBid) { "Invalid app_id in params: $params" }
                AdapterLoadError.InvalidConfiguration.error()
            } else {
                FairBidInitParams(appId, verbose, consent).success()
            }
        }
    }
}
