/*
 * What a client bidder is created with: the bid slot, the consent settings, and for banners the
 * size.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

/**
 * FairBidBannerBidderAdapter builds one of these from its banner config to reuse the common bidder
 * base.
 */
data class BidderConfiguration(val bidSlot: BidSlot, val consent: ConsentConfiguration)

data class BannerBidderConfiguration(
    val bidSlot: BidSlot,
    val consent: ConsentConfiguration,
    val bannerSize: BannerSize
)
