/*
 * Keeps, per placement id, at most one live mediation listener and one live bidding listener, and
 * routes placement events to them. The register methods refuse a placement that still has a live
 * listener of the same kind and reply to the rejected listener with an ALREADY_USED error. The
 * internal do* methods look up the listeners by placement id and call them. Hide, click, show,
 * show-failure and reward events reach only the mediation listener, while availability events
 * reach both. Subclasses supply init and the tag that prefixes every log line.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.domain.contract.AdManagerContract
import com.drabenex.xmediator.mediation.fairbid.domain.contract.FairBidCustomListener
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Reason
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.drabenex.xmediator.mediation.fairbid.utils.toSuccessResult
import com.fyber.fairbid.ads.ImpressionData

import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

abstract class AdManager : AdManagerContract {

    /**
     * Listeners are held through SoftReference, so this map does not keep them strongly reachable;
     * an entry whose reference was cleared reads as empty in every lookup here.
     */
    private val mediationListeners: MutableMap<String, SoftReference<FairBidCustomListener>> = ConcurrentHashMap()
    /**
     * Kept apart from the mediation map, so one placement can hold one listener of each kind at
     * the same time.
     */
    private val biddingListeners: MutableMap<String, SoftReference<FairBidCustomListener>> = ConcurrentHashMap()

    override fun registerBiddingListener(placementId: String, listener: FairBidCustomListener) {
        // A live listener keeps its slot and the newcomer is not stored. A cleared reference does
        // not block registration, and the put below overwrites it.
        if (biddingListeners[placementId]?.get() != null) {
            XMediatorLogger.info(Category.fairBid) { "$tag Bidding onUnavailable placementId: $placementId already registered" }
            listener.onUnavailable(
                FairBidResult.Error(
                    placementId = placementId,
                    reason = Reason.ALREADY_USED
                )
            )
        } else {
            XMediatorLogger.info(Category.fairBid) { "$tag Register bidding listener placementId: $placementId" }
            biddingListeners[placementId] = SoftReference(listener)
        }
    }

    override fun registerMediationListener(placementId: String, listener: FairBidCustomListener) {
        // Same rule as for bidding, checked through isAlreadyRegistered, which doOnAvailable also
        // uses to decide what bidding hears.
        if (isAlreadyRegistered(placementId)) {
            XMediatorLogger.info(Category.fairBid) { "$tag Mediation onUnavailable placementId: $placementId already registered" }
            listener.onUnavailable(
                FairBidResult.Error(
                    placementId = placementId,
                    reason = Reason.ALREADY_USED
                )
            )
        } else {
            XMediatorLogger.info(Category.fairBid) { "$tag Register mediation listener placementId: $placementId" }
            mediationListeners[placementId] = SoftReference(listener)
        }
    }

    override fun isAlreadyRegistered(placementId: String): Boolean = mediationListeners[placementId]?.get() != null

    override fun unregisterMediationListener(placementId: String) {
        XMediatorLogger.info(Category.fairBid) { "$tag Unregister mediation listener placementId: $placementId" }
        // remove returns null only when the key is missing; an entry whose soft reference was
        // cleared still counts as found and is not logged as not found.
        if (mediationListeners.remove(placementId) == null) {
            XMediatorLogger.info(Category.fairBid) { "$tag Unregister mediation listener not found placementId: $placementId" }
        }
    }

    override fun unregisterBiddingListener(placementId: String) {
        XMediatorLogger.info(Category.fairBid) { "$tag Unregister bidding listener placementId: $placementId" }
        if (biddingListeners.remove(placementId) == null) {
            XMediatorLogger.info(Category.fairBid) { "$tag Unregister bidding listener not found placementId: $placementId" }
        }
    }

    internal fun doOnShowFailure(placementId: String, impressionData: ImpressionData) {
        XMediatorLogger.warning(Category.fairBid) { "$tag doOnShowFailure placementId: $placementId impressionData: $impressionData" }
        // impressionData is only logged here; the listener gets a generic error with Reason.OTHER.
        mediationListeners[placementId]?.get()?.onShowFailure(
            impressionResult = FairBidResult.Error(
                placementId = placementId,
                reason = Reason.OTHER
            )
        )
    }

    internal fun doOnShow(placementId: String, impressionData: ImpressionData) {
        // One success result is built, logged by its internalImpressionId and passed to the
        // listener.
        val impressionResult = impressionData.toSuccessResult(placementId)
        XMediatorLogger.info(Category.fairBid) { "$tag doOnShow placementId: $placementId | x3m_impression_id: ${impressionResult.internalImpressionId} | impressionData: $impressionData" }
        mediationListeners[placementId]?.get()?.onShow(impressionResult)
    }

    internal fun doOnHide(placementId: String) {
        mediationListeners[placementId]?.get()?.onHide(placementId)
    }

    internal fun doOnClick(placementId: String) {
        mediationListeners[placementId]?.get()?.onClick(placementId)
    }

    internal fun doOnUnavailable(placementId: String) {
        // Both kinds of listener are told; missing or cleared ones are skipped by the safe calls.
        mediationListeners[placementId]?.get()?.onUnavailable(
            FairBidResult.Error(
                placementId = placementId,
                reason = Reason.OTHER
            )
        )
        biddingListeners[placementId]?.get()?.onUnavailable(
            FairBidResult.Error(
                placementId = placementId,
                reason = Reason.OTHER
            )
        )
    }

    internal fun doOnAvailable(placementId: String, impressionData: ImpressionData) {
        // Each listener gets its own result from a separate toSuccessResult call. For a placement
        // p1 with live mediation and bidding listeners, mediation gets onAvailable and bidding
        // gets onUnavailable with ALREADY_USED; with only a bidding listener, bidding gets
        // onAvailable.
        mediationListeners[placementId]?.get()?.onAvailable(impressionData.toSuccessResult(placementId))
        // A placement already held by a mediation listener cannot also be offered to bidding.
        if (isAlreadyRegistered(placementId)) {
            biddingListeners[placementId]?.get()?.onUnavailable(
                FairBidResult.Error(
                    placementId = placementId,
                    reason = Reason.ALREADY_USED
                )
            )
        } else {
            biddingListeners[placementId]?.get()?.onAvailable(impressionData.toSuccessResult(placementId))
        }
    }

    internal fun doOnCompletion(placementId: String, userRewarded: Boolean) {
        // A completion without reward sends nothing, and the bidding listener never hears of
        // rewards.
        if (userRewarded) {
            mediationListeners[placementId]?.get()?.onEarnReward(placementId)
        }
    }

    abstract fun init()

    /**
     * Prefix put on every log message written by this class.
     */
    abstract val tag: String
}
