/*
 * Declares per-placement listener registration for FairBid, with separate mediation and bidding
 * slots, and a check an adapter can make before it claims a placement.
 */
package com.drabenex.xmediator.mediation.fairbid.domain.contract

/** One mediation and one bidding listener per placement id. */
interface AdManagerContract {
    fun registerBiddingListener(placementId: String, listener: FairBidCustomListener)

    fun registerMediationListener(placementId: String, listener: FairBidCustomListener)

    fun isAlreadyRegistered(placementId: String): Boolean

    fun unregisterMediationListener(placementId: String)

    fun unregisterBiddingListener(placementId: String)
}
