/*
 * Lets a network that bids on the device create one BidderAdapter per format: interstitial and
 * video bidders take a BidderConfiguration, and banner bidders take a BannerBidderConfiguration
 * that adds the size.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration

/** A network that bids on the device. */
interface ClientBidderNetwork {
    /**
     * Each call builds a new bidder, and a failure to create it comes back as an AdapterLoadError.
     */
    suspend fun createInterstitialBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter>

    suspend fun createVideoBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter>

    suspend fun createBannerBidderAdapter(config: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter>
}
