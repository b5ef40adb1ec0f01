/*
 * Connects the FairBid SDK to the mediation layer for post-bid loads, producing post-bid banner,
 * interstitial and rewarded adapters from parameter maps, with no bidder entry points and no
 * banner-V2 switch. initialize captures the activity and xifa, then runs InitUtils.config followed
 * by InitUtils.init using the consent carried inside FairBidInitParams. Each create method first
 * compares the request's consent with lastConsent and rejects a change in the child-directed flag
 * before building its adapter. Interstitial and rewarded adapters created before initialize get
 * xifa_not_set.
 */
package com.drabenex.xmediator.mediation.fairbid

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.map
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Consent
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidInitParams
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidLoadParams
import com.drabenex.xmediator.mediation.fairbid.postbid.FairBidPostbidBannerAdapter
import com.drabenex.xmediator.mediation.fairbid.postbid.FairBidPostbidBannerLoadParams
import com.drabenex.xmediator.mediation.fairbid.postbid.FairBidPostbidInterstitialAdapter
import com.drabenex.xmediator.mediation.fairbid.postbid.FairBidPostbidRewardedAdapter
import com.drabenex.xmediator.mediation.fairbid.utils.InitUtils
import com.drabenex.xmediator.mediation.fairbid.utils.fairBidPostbid
import com.drabenex.xmediator.mediation.fairbid.utils.lastConsent
import com.fyber.FairBid
import java.lang.ref.WeakReference

class XMediatorFairBidPostbidMediationNetwork : MediationNetwork {

    private var context: Context? = null
    private var initialized = false
    private var activityWeakReference: WeakReference<Activity> = WeakReference(null)
    private var xifa = "xifa_not_set"

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // Stores the application context on every call; readiness itself comes from
        // FairBid.assertStarted, not from local state.
        context = applicationContext
        val initialized = FairBid.assertStarted()
        XMediatorLogger.info(Category.fairBidPostbid) { "isInitialized: $initialized" }
        return success(initialized)
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Invalid init params are returned as their own error before the activity is checked.
        return when (val initParams = FairBidInitParams.createFrom(params)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> {
                val fairBidInitParams = initParams.value
                // A collected activity yields activity_not_found; otherwise the Either from
                // InitUtils.init is what initialize returns, and xifa falls back to unknown_xifa
                // when the param is missing or not a String.
                activity.get()?.let { value ->
                    this.activityWeakReference = WeakReference(value)

                    xifa = (params["xifa"] as? String) ?: "unknown_xifa"

                    // Consent here is the one parsed into FairBidInitParams, whereas
                    // XMediatorFairBidMediationNetwork builds it separately with
                    // Consent.createFrom(params).
                    InitUtils.config(
                        value,
                        applicationContext,
                        fairBidInitParams.consent,
                        xifa,
                        fairBidInitParams
                    )
                    InitUtils.init(fairBidInitParams, fairBidInitParams.consent, value)
                } ?: activityNotFoundError()
            }
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // The same top-level lastConsent is read by XMediatorFairBidMediationNetwork; when it is
        // null, no consent is parsed and the check is skipped.
        lastConsent?.let {
            val consent = Consent.createFrom(params)
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }

        // The parameter shadows the field, so this checks the caller's activity rather than the
        // one stored by initialize; a collected activity fails with activity_not_found, where the
        // bidding network's banner bidder returns Unexpected.
        val activity =
            activityWeakReference.get() ?: return activityNotFoundError()

        // The adapter receives the Activity itself rather than a weak reference, together with the
        // requested banner size; param parsing errors pass through map unchanged.
        return FairBidPostbidBannerLoadParams.createFrom(params).map { fairBidParams ->
            FairBidPostbidBannerAdapter(fairBidParams, activity, bannerSize)
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        lastConsent?.let {
            val consent = Consent.createFrom(params)
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }

        // Errors from FairBidLoadParams pass through map; on success the adapter gets xifa as it
        // stands now, xifa_not_set if initialize has not run.
        return FairBidLoadParams.createFrom(params).map { fairBidParams ->
            FairBidPostbidInterstitialAdapter(fairBidParams, xifa)
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        lastConsent?.let {
            val consent = Consent.createFrom(params)
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }

        // Same flow as the interstitial path, differing only in the adapter class built.
        return FairBidLoadParams.createFrom(params).map { fairBidParams ->
            FairBidPostbidRewardedAdapter(fairBidParams, xifa)
        }
    }

    /**
     * Example: saved isChildDirected false and current true gives true, so the calling create
     * method returns is_child_directed_changed; equal values, including both null, give false.
     */
    private fun isChildDirectedChanged(saveConsent: Consent, currentConsent: Consent) =
        saveConsent.isChildDirected != currentConsent.isChildDirected

    private fun activityNotFoundError() =
        error(AdapterLoadError.RequestFailed(message = "activity_not_found"))

    private fun isChildDirectedChangedError() =
        error(AdapterLoadError.RequestFailed(message = "is_child_directed_changed"))
}
