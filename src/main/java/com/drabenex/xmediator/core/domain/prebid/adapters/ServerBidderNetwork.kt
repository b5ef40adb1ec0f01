package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/** A network whose bids are run by the xmediator server, from a token or params the device hands over. */
interface ServerBidderNetwork {
    fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>

    fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
}
