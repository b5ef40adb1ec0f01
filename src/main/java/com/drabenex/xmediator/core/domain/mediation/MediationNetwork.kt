/*
 * Declares what a network's entry class must provide: checking and running its SDK initialisation,
 * and creating interstitial, rewarded and banner adapters from the waterfall params. Every method
 * suspends and returns an Either, so a failure comes back as an AdapterLoadError value rather than
 * a thrown exception. Banner creation alone has a default, which fails with RequestFailed, so only
 * networks with banners override it.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/**
 * A network's entry class. params are the network's settings from the waterfall; they may carry
 * live objects as well as strings.
 */
interface MediationNetwork {
    /**
     * Needs only a Context, unlike initialize, which is also handed a weak reference to an
     * Activity.
     */
    suspend fun isInitialized(params: Map<String, Any?>, applicationContext: Context): Either<AdapterLoadError, Boolean>

    /**
     * The activity is held weakly so the network keeps no Activity alive; the reference may
     * already be cleared when the network reads it.
     */
    suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit>

    /**
     * Creating an adapter does not load it: as InterstitialAdapter describes, the core then sets
     * loadListener and calls onLoad.
     */
    suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter>

    /**
     * Takes the same inputs as createInterstitialAdapter; the RewardedAdapter it returns also
     * carries a rewardListener.
     */
    suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter>

    /** A network without banners keeps this answer. */
    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> =
        error(AdapterLoadError.RequestFailed(reason = "banner_not_supported"))
}
