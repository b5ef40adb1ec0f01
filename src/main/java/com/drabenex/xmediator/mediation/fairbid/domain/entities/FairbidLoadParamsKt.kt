package com.drabenex.xmediator.mediation.fairbid.domain.entities

/**
 * Same key that FairBidLoadParams reads the price floor from; both must stay in step.
 */
private const val PRICE_FLOOR = "_pf"
