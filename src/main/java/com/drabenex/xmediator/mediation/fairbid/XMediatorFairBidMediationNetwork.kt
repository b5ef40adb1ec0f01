/*
 * Connects the FairBid SDK to the mediation layer both as a client-side bidder and as a classic
 * mediation network, turning parameter maps and bidder configurations into FairBid adapters. State
 * comes in through two entry points: isInitialized records the application context and sets the
 * shared banner-V2 toggle, and initialize captures the activity and xifa and then runs
 * InitUtils.config followed by InitUtils.init. Every create method first compares the incoming
 * consent with lastConsent and refuses with is_child_directed_changed when the child-directed flag
 * differs. Adapters created before those entry points run see the defaults: no context, no
 * activity, xifa_not_set and the V1 banner path.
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
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.adapter.bidder.FairBidBannerBidderAdapter
import com.drabenex.xmediator.mediation.fairbid.adapter.bidder.FairBidBannerBidderAdapterV2
import com.drabenex.xmediator.mediation.fairbid.adapter.bidder.FairBidInterstitialBidderAdapter
import com.drabenex.xmediator.mediation.fairbid.adapter.bidder.FairBidRewardedBidderAdapter
import com.drabenex.xmediator.mediation.fairbid.adapter.mediation.FairBidBannerAdapter
import com.drabenex.xmediator.mediation.fairbid.adapter.mediation.FairBidBannerAdapterV2
import com.drabenex.xmediator.mediation.fairbid.adapter.mediation.FairBidInterstitialAdapter
import com.drabenex.xmediator.mediation.fairbid.adapter.mediation.FairBidRewardedAdapter
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Consent
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidBannerLoadParams
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidBannerLoadParamsV2
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidInitParams
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidLoadParams
import com.drabenex.xmediator.mediation.fairbid.utils.InitUtils
import com.drabenex.xmediator.mediation.fairbid.utils.configConsent
import com.drabenex.xmediator.mediation.fairbid.utils.fairBid
import com.drabenex.xmediator.mediation.fairbid.utils.lastConsent
import com.drabenex.xmediator.mediation.fairbid.utils.toConsent
import com.fyber.FairBid
import java.lang.ref.WeakReference

class XMediatorFairBidMediationNetwork : ClientBidderNetwork, MediationNetwork {

    /**
     * Set only by isInitialized; while it is null the bidder create methods skip configConsent.
     */
    private var context: Context? = null
    private var initialized = false
    /**
     * Starts empty, so createBannerBidderAdapter fails with Unexpected until initialize stores a
     * live activity.
     */
    private var activityWeakReference: WeakReference<Activity> = WeakReference(null)
    /**
     * Placeholder until initialize runs; afterwards it holds the xifa param, or unknown_xifa when
     * that key is missing or not a String. Each interstitial and rewarded adapter takes the value
     * current at its creation.
     */
    private var xifa = "xifa_not_set"

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        context = applicationContext
        // Readiness comes from FairBid.assertStarted rather than from any field of this class.
        val initialized = FairBid.assertStarted()
        XMediatorLogger.info(Category.fairBid) { "isInitialized: $initialized" }
        // The toggle is recomputed on every call, and because it lives in the companion, the
        // latest call decides for all instances.
        isToggleBannerV2 = isToggleBannerV2(params)
        return success(initialized)
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // An invalid init params map is returned as its own error before the activity is looked
        // at.
        return when (val initParams = FairBidInitParams.createFrom(params)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> {
                val fairBidInitParams = initParams.value
                // A collected activity ends with activity_not_found; otherwise the Either returned
                // by InitUtils.init becomes the result of initialize, after InitUtils.config has
                // been applied with the same activity, consent and params.
                activity.get()?.let { value ->
                    this.activityWeakReference = WeakReference(value)

                    xifa = (params["xifa"] as? String) ?: "unknown_xifa"

                    val consent = Consent.createFrom(params)

                    InitUtils.config(value, applicationContext, consent, xifa, fairBidInitParams)
                    InitUtils.init(fairBidInitParams, consent, value)
                } ?: activityNotFoundError()
            }
        }
    }

    override suspend fun createInterstitialBidderAdapter(
        config: BidderConfiguration
    ): Either<AdapterLoadError, BidderAdapter> {

        // The bidder configuration carries its own consent, which is converted and checked against
        // lastConsent; when lastConsent is null no check is made.
        val consent = config.consent.toConsent()
        lastConsent?.let {
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }
        // The new consent is pushed through configConsent only when isInitialized has stored a
        // context; without one the adapter is still created.
        this.context?.let { context ->
            configConsent(consent, context)
        }

        return success(FairBidInterstitialBidderAdapter(config))
    }

    /**
     * Same consent check and update as the interstitial bidder, but yields a rewarded bidder
     * adapter for video requests.
     */
    override suspend fun createVideoBidderAdapter(
        config: BidderConfiguration
    ): Either<AdapterLoadError, BidderAdapter> {

        val consent = config.consent.toConsent()
        lastConsent?.let {
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }
        this.context?.let { context ->
            configConsent(consent, context)
        }

        return success(FairBidRewardedBidderAdapter(config))
    }

    override suspend fun createBannerBidderAdapter(
        config: BannerBidderConfiguration
    ): Either<AdapterLoadError, BidderAdapter> {

        val consent = config.consent.toConsent()
        lastConsent?.let {
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }
        this.context?.let { context ->
            configConsent(consent, context)
        }

        // A banner bidder needs the activity captured during initialize. If it has been collected,
        // or initialize has not run, the result is Unexpected rather than "activity_not_found".
        val activity = activityWeakReference.get()
            ?: return error(AdapterLoadError.Unexpected)

        // Which banner bidder class is built depends on the companion toggle left by the last
        // isInitialized call.
        return success(
            if (isToggleBannerV2) FairBidBannerBidderAdapterV2(config, activity)
            else FairBidBannerBidderAdapter(config, activity)
        )
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Unlike the bidder paths, consent is parsed from params only when a previous consent
        // exists, and it is compared but never applied. Example: lastConsent child-directed true
        // and params giving false returns is_child_directed_changed before load params are parsed.
        lastConsent?.let {
            val consent = Consent.createFrom(params)
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }

        // Load-param errors pass through map unchanged; on success the adapter gets xifa as it
        // stands now.
        return FairBidLoadParams.createFrom(params).map { fairBidParams ->
            FairBidInterstitialAdapter(fairBidParams, xifa)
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

        return FairBidLoadParams.createFrom(params).map { fairBidParams ->
            FairBidRewardedAdapter(fairBidParams, xifa)
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {

        lastConsent?.let {
            val consent = Consent.createFrom(params)
            if (isChildDirectedChanged(it, consent)) {
                return isChildDirectedChangedError()
            }
        }

        // The activityWeakReference parameter shadows the field, so the banner adapter receives
        // the caller's reference, not the one stored by initialize; V2 and V1 parse their params
        // with different classes, and only V1 receives the banner size.
        return if (isToggleBannerV2) {
            FairBidBannerLoadParamsV2.createFrom(params).map { fairBidParams ->
                FairBidBannerAdapterV2(fairBidParams, activityWeakReference)
            }
        } else {
            FairBidBannerLoadParams.createFrom(params).map { fairBidParams ->
                FairBidBannerAdapter(fairBidParams, activityWeakReference, bannerSize)
            }
        }
    }

    /**
     * Only isChildDirected is compared, so other consent fields may change freely between
     * requests.
     */
    private fun isChildDirectedChanged(saveConsent: Consent, currentConsent: Consent) =
        saveConsent.isChildDirected != currentConsent.isChildDirected

    private fun activityNotFoundError() =
        error(AdapterLoadError.RequestFailed(message = "activity_not_found"))

    private fun isChildDirectedChangedError() =
        error(AdapterLoadError.RequestFailed(message = "is_child_directed_changed"))

    /**
     * Only key presence counts: a map holding adapter_fairbid_banner_v2 mapped to false or null
     * still returns true and selects V2.
     */
    private fun isToggleBannerV2(params: Map<String, Any?>) =
        params.containsKey("adapter_fairbid_banner_v2")

    companion object {
        const val NO_LOCAL_PARAMS_ERROR = 100001
        const val NO_ECPM_ERROR = 100002
        // Shared by all instances and readable within the module; false, the V1 banner path, until
        // isInitialized sees the key.
        internal var isToggleBannerV2: Boolean = false
    }
}
