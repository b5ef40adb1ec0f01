/*
 * Shared bidding flow for FairBid full-screen formats, where each subclass supplies the SDK calls
 * and the manager object for its format. getBids suspends while loadAd registers a listener with
 * the manager and then takes one of three paths: reject a placement that is already registered,
 * answer at once from an ad that is already available, or request a new ad and wait for the
 * listener. Every outcome goes through onResult, which resumes the caller and then unregisters the
 * listener for that placement.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.bidder

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.domain.contract.AdManagerContract
import com.drabenex.xmediator.mediation.fairbid.domain.contract.FairBidCustomListener
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Reason
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.drabenex.xmediator.mediation.fairbid.utils.getBidderAdapter
import com.drabenex.xmediator.mediation.fairbid.utils.toSuccessResult
import com.fyber.fairbid.ads.ImpressionData
import kotlin.coroutines.coroutineContext

internal abstract class FairBidBidderAdapter(
    bidderConfiguration: BidderConfiguration
) : BidderAdapter {

    /**
     * Its bid ID is used as the FairBid placement ID for every manager and SDK call.
     */
    private val bidSlot: BidSlot = bidderConfiguration.bidSlot

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        return wrapCallback(coroutineContext) { safeContinuation ->
            loadAd(safeContinuation)
        }
    }

    /**
     * The listener is registered before the checks below; when the ad has to be requested, this
     * listener is the only way the result reaches the continuation.
     */
    private fun loadAd(safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) {
        XMediatorLogger.info(Category.fairBid) { "$tag loadAd placementId: ${bidSlot.bidID}" }
        adManager.registerBiddingListener(bidSlot.bidID, object : FairBidCustomListener {
            override fun onAvailable(fairBidResult: FairBidResult.Success) {
                onResult(getImpressionData(bidSlot.bidID).toSuccessResult(bidSlot.bidID), safeContinuation)
            }

            // The error passed in by the callback is not forwarded; every unavailable callback is
            // reported as Reason.OTHER.
            override fun onUnavailable(fairBidResult: FairBidResult.Error) {
                onResult(FairBidResult.Error(bidSlot.bidID, Reason.OTHER), safeContinuation)
            }
        })

        when {
            // A placement that the manager reports as registered is rejected with ALREADY_USED,
            // without checking availability or making a request.
            adManager.isAlreadyRegistered(bidSlot.bidID) -> {
                XMediatorLogger.info(Category.fairBid) { "$tag Already in use placementId: ${bidSlot.bidID}" }
                onResult(FairBidResult.Error(bidSlot.bidID, Reason.ALREADY_USED), safeContinuation)
            }
            // When the SDK already holds an ad for the placement, its impression data is turned
            // into a success result right away and no request is made.
            isAvailable(bidSlot.bidID) -> {
                XMediatorLogger.info(Category.fairBid) { "$tag isAlreadyAvailable placementId: ${bidSlot.bidID}" }
                onResult(getImpressionData(bidSlot.bidID).toSuccessResult(bidSlot.bidID), safeContinuation)
            }
            else -> {
                XMediatorLogger.info(Category.fairBid) { "$tag Request placementId: ${bidSlot.bidID}" }
                // The outcome of this request comes back through the listener registered above.
                doRequest(bidSlot.bidID)
            }
        }
    }

    /**
     * This method is open, so a format can change how results are delivered. Error reasons become
     * lowercase messages; for example, Reason.ALREADY_USED gives "already_used". Success results
     * are mapped using the bid slot. In both cases the caller is resumed first, and only then is
     * the listener for the result's placement unregistered.
     */
    open fun onResult(
        bidResult: FairBidResult,
        safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        when (bidResult) {
            is FairBidResult.Error -> {
                val errorMessage = bidResult.reason.name.lowercase()
                safeContinuation.resume(
                    error(
                        AdapterLoadError.RequestFailed(
                            message = errorMessage
                        )
                    )
                )
                adManager.unregisterBiddingListener(bidResult.placementId)
            }
            is FairBidResult.Success -> {
                safeContinuation.resume(bidResult.getBidderAdapter(bidSlot))
                adManager.unregisterBiddingListener(bidResult.placementId)
            }
        }
    }

    /**
     * These are the hooks each format supplies: a log tag, the manager that tracks bidding
     * listeners, and the SDK calls that read impression data, check availability and start a
     * request for a placement.
     */
    abstract val tag: String

    abstract val adManager: AdManagerContract

    abstract fun getImpressionData(placementId: String): ImpressionData

    abstract fun isAvailable(placementId: String): Boolean

    abstract fun doRequest(placementId: String)
}
