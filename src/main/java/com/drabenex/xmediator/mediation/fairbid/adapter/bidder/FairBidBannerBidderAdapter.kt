/*
 * Runs a FairBid banner bid by actually showing the banner: doRequest calls Banner.show into a
 * FrameLayout owned by this adapter and sized from the BannerSize, and the placement's callbacks
 * come back through BannerManager as a FairBidResult. On success the continuation is resumed with
 * a bidder response built from the result, the bid slot and the container, and then the
 * placement's bidding listener is unregistered. Any other result takes the base class's handling.
 */
package com.drabenex.xmediator.mediation.fairbid.adapter.bidder

import android.app.Activity
import android.widget.FrameLayout
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.mediation.fairbid.adapter.BannerManager
import com.drabenex.xmediator.mediation.fairbid.domain.contract.AdManagerContract
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidResult
import com.drabenex.xmediator.mediation.fairbid.utils.dpToPx
import com.drabenex.xmediator.mediation.fairbid.utils.getBidderAdapter
import com.drabenex.xmediator.mediation.fairbid.utils.toFairBidBannerSize
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.banner.BannerOptions

/**
 * The older banner bidding: the banner is shown through Banner.show, with no auto-refresh, into a
 * container of its own, which the won bid hands to FairBidBannerAdapter in its local params.
 */
internal class FairBidBannerBidderAdapter(
    bidderConfiguration: BannerBidderConfiguration,
    private val activity: Activity
) : FairBidBidderAdapter(BidderConfiguration(bidderConfiguration.bidSlot, bidderConfiguration.consent)) {

    private val bidSlot = bidderConfiguration.bidSlot
    private val bannerSize = bidderConfiguration.bannerSize
    /**
     * The container is made once per adapter in the activity's context, so every bid from this
     * adapter reuses the same view and size.
     */
    private val viewGroup = FrameLayout(activity).apply {
        layoutParams = FrameLayout.LayoutParams(bannerSize.width.dpToPx(), bannerSize.height.dpToPx())
    }

    override val tag = "BannerBidding"

    /**
     * Callbacks for the placement arrive through BannerManager, which routes Banner.show events by
     * placement.
     */
    override val adManager: AdManagerContract = BannerManager

    /**
     * Impression data is read from Banner, the format this bidder shows.
     */
    override fun getImpressionData(placementId: String) = Banner.getImpressionData(placementId)

    /** A banner is not kept loaded between bids; each bid shows a new one. */
    override fun isAvailable(placementId: String) = false

    /**
     * With refresh off, FairBid does not swap the banner in the container on its own after the
     * bid.
     */
    override fun doRequest(placementId: String) {
        val options = BannerOptions().placeInContainer(viewGroup)
            .setRefreshMode(BannerOptions.RefreshMode.OFF)
            .withSize(bannerSize.toFairBidBannerSize())
        // Showing is how the banner loads here: it lands in viewGroup, which is attached to no
        // window, until the won bid's adapter takes that container.
        Banner.show(placementId, options, activity)
    }

    override fun onResult(
        bidResult: FairBidResult,
        safeContinuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        if (bidResult is FairBidResult.Success) {
            // Unregistering after the resume stops further callbacks for this placement from
            // reaching this bidder, and SafeContinuation ignores any second resume anyway.
            safeContinuation.resume(bidResult.getBidderAdapter(bidSlot, viewGroup))
            adManager.unregisterBiddingListener(bidResult.placementId)
        } else {
            // Failures and any other results take the base class's handling.
            super.onResult(bidResult, safeContinuation)
        }
    }
}
