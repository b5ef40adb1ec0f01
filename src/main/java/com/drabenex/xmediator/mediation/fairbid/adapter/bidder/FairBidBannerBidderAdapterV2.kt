/*
 * Runs one FairBid banner bid and turns the loaded banner into a bid response for the prebid flow.
 * getBids suspends through wrapCallback while loadAd builds a non-refreshing BannerView of the
 * configured size, attaches a listener and starts the load. The listener finishes the wait on
 * either outcome: onLoad hands the view to onBiddingSuccess, which resumes with the price and
 * parameters, and onError destroys the view and resumes with a RequestFailed error.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.bidder

import android.app.Activity
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.drabenex.xmediator.mediation.fairbid.utils.findTrackName
import com.drabenex.xmediator.mediation.fairbid.utils.getEcpm
import com.drabenex.xmediator.mediation.fairbid.utils.toFairBidBannerSize
import com.drabenex.xmediator.mediation.fairbid.utils.toLocalParams
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerView
import kotlin.coroutines.coroutineContext

/**
 * Takes an Activity because the BannerView is constructed with it; the configuration supplies both
 * the bid slot and the banner size.
 */
internal class FairBidBannerBidderAdapterV2(
    bidderConfiguration: BannerBidderConfiguration,
    private val activity: Activity
) : BidderAdapter {

    /**
     * The slot's bid ID serves as the FairBid placement ID passed to the BannerView and written to
     * the logs.
     */
    private val placementId = bidderConfiguration.bidSlot.bidID
    private val bidSlot: BidSlot = bidderConfiguration.bidSlot
    private val bannerSize: BannerSize = bidderConfiguration.bannerSize
    /**
     * Prefix for every log line from this adapter, which separates banner bidding entries from the
     * interstitial and rewarded ones.
     */
    internal val tag = "BannerBiddingV2"

    /**
     * Logs the request, then suspends until the listener set up in loadAd resumes the continuation
     * with either a success response or an error.
     */
    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        XMediatorLogger.info(Category.fairBid) { "$tag doRequest: $placementId" }
        return wrapCallback(coroutineContext) { safeContinuation ->
            loadAd(safeContinuation)
        }
    }

    private fun loadAd(continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) {
        // Refresh is turned off so the banner does not load new ads on its own after the one that
        // was priced for this bid; the size is mapped from the mediation BannerSize to FairBid's
        // size type.
        val bannerOptions = BannerOptions()
            .setRefreshMode(BannerOptions.RefreshMode.OFF)
            .withSize(bannerSize.toFairBidBannerSize())

        val bannerView = BannerView(activity, placementId)
        // The listener is attached before load is called, so the load callbacks from this request
        // reach it.
        bannerView.setBannerListener(object : BannerListener {
            override fun onRequestStart(placementId: String, requestId: String) {
                XMediatorLogger.info(Category.fairBid) { "$tag onRequestStart: $placementId requestId: $requestId" }
            }

            override fun onLoad(placementId: String) {
                XMediatorLogger.info(Category.fairBid) { "$tag onLoad: $placementId impressionData: ${bannerView.impressionData}" }
                onBiddingSuccess(continuation, bannerView, placementId)
            }

            // Showing and clicking play no part in bidding, so these callbacks do nothing here.
            override fun onShow(placementId: String, impressionData: ImpressionData) {
            }

            override fun onError(placementId: String, bannerError: BannerError) {
                // The failed view is destroyed before the caller is resumed; a null error message
                // is reported as "unknown".
                bannerView.destroy()
                continuation.resume(error(AdapterLoadError.RequestFailed(message = bannerError.errorMessage ?: "unknown")))
            }

            override fun onClick(placementId: String) {}
        })
        // The result arrives asynchronously through onLoad or onError once loading starts.
        bannerView.load(bannerOptions)
    }

    /**
     * Builds the response from the view's impression data. The eCPM is converted to Float, and the
     * local params are derived from the view and the placement ID. The server params carry the
     * winning demand source, or "unknown" when it is null, and the request ID as the auction ID.
     * The bid type and the partner ID come from the bid slot, with the partner ID found by
     * matching the demand source against the slot.
     */
    private fun onBiddingSuccess(
        continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>,
        bannerView: BannerView,
        placementId: String
    ) {
        val impressionData = bannerView.impressionData
        continuation.resume(
            success(
                BidderAdapterResponse(
                    ecpm = impressionData.getEcpm().toFloat(),
                    localParams = bannerView.toLocalParams(placementId),
                    serverParams = mapOf(
                        "winner_partner_id" to (impressionData.demandSource ?: "unknown"),
                        "auction_id" to impressionData.requestId
                    ),
                    type = bidSlot.bidType,
                    partnerId = impressionData.demandSource.findTrackName(bidSlot)
                )
            )
        )
    }
}
