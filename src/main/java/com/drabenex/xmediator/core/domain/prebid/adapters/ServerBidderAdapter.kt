package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse

/** What a server bidder hands to the bid request: a bidder token, or a set of params. Each network implements one. */
interface ServerBidderAdapter {
    suspend fun getBidderToken(): String? = null

    suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> =
        error(AdapterLoadError.Initialization)
}
