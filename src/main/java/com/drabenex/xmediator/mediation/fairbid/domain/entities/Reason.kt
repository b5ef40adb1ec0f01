/*
 * Lists why a FairBid load failed: ALREADY_USED, or OTHER.
 */
package com.drabenex.xmediator.mediation.fairbid.domain.entities

enum class Reason {
    ALREADY_USED,
    OTHER
}
