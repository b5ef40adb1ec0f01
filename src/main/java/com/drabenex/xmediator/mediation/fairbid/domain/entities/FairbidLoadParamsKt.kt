package com.drabenex.xmediator.mediation.fairbid.domain.entities

/**
 * Same key that FairBidLoadParams reads the price floor from; both must stay in step.
 */
private const val PRICE_FLOOR = "_pf"

/** The custom parameters of a show: this impression's id, and the user's xifa. */
fun FairBidResult.Success.toCustomParams(xifa: String): Map<String, String> = mapOf(
    "x3m_impression_id" to internalImpressionId,
    "xifa" to xifa
)
