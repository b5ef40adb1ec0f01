package com.drabenex.xmediator.core.domain.initialization.entities

/** A bidding slot of the init configuration: the network's placement id, bid type and partners. */
data class BidSlot(
    val bidID: String,
    val bidType: String?,
    val bidPartners: List<BidPartner>?
)

data class BidPartner(val id: String, val name: String)
