package com.drabenex.xmediator.core.domain.prebid.entities

/**
 * A client bid: its eCPM, the params the core hands back to the network's create*Adapter when the
 * bid wins (localParams), and those it sends to the server (serverParams).
 */
data class BidderAdapterResponse(
    val ecpm: Float,
    val localParams: Map<String, Any>,
    val serverParams: Map<String, String>,
    val type: String?,
    val partnerId: String?
)
