/*
 * Connects the mediation core's network interface to LevelPlay by turning each raw params map into
 * typed params and returning any parse failure as Either.Error without building anything.
 * Initialization checks and setup are handed to LevelPlayInitializer. Each adapter factory also
 * pushes consent to LevelPlayInitializer before it returns an adapter. For interstitials and
 * banners, flags in LevelPlayToggles choose between the new-API params and adapters and the older
 * ones, while rewarded always takes the older LevelPlayLoadParams path.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.ironsource.Consent
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerAdapter
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayNewAPIBannerAdapter
import com.drabenex.xmediator.mediation.levelplay.interstitial.LevelPlayInterstitialAdapter
import com.drabenex.xmediator.mediation.levelplay.interstitial.LevelPlayNewAPIInterstitialAdapter
import com.drabenex.xmediator.mediation.levelplay.rewarded.LevelPlayRewardedAdapter

import java.lang.ref.WeakReference

class XMediatorLevelPlayMediation : MediationNetwork {
    /**
     * A malformed params map comes back as an error, not as false, so callers can tell bad
     * configuration apart from an SDK that is simply not initialized.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val result = LevelPlayInitParams.createFrom(params)) {
            is Either.Error -> error(result.error)
            is Either.Success -> LevelPlayInitializer.isInitialized(result.value)
        }

    /**
     * The raw params go straight to LevelPlayInitializer unparsed, unlike isInitialized; note the
     * activity reference is passed before the application context.
     */
    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> =
        LevelPlayInitializer.initialize(params,activity, applicationContext)

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Consent is applied before the toggle check and before parsing, so it is set even when
        // adapter creation then fails with a params error.
        LevelPlayInitializer.setupConsentAfterInit(Consent.createFrom(params))

        // The toggle decides both the params type and the adapter class, so the same map may parse
        // on one path and be rejected on the other.
        return if (LevelPlayToggles.useNewInterstitialAPI) {
            when (val result = LevelPlayNewAPILoadParams.createFrom(params)) {
                is Either.Error -> error(result.error)
                is Either.Success -> success(LevelPlayNewAPIInterstitialAdapter(result.value))
            }
        } else {
            when (val result = LevelPlayLoadParams.createFrom(params)) {
                is Either.Error -> error(result.error)
                is Either.Success -> success(LevelPlayInterstitialAdapter(result.value))
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> =
        when (val result = LevelPlayLoadParams.createFrom(params)) {
            is Either.Error -> error(result.error)
            is Either.Success -> {
                // Here consent comes from the parsed load params, so unlike interstitials and
                // banners it is applied only when parsing succeeds.
                val loadParams = result.value
                LevelPlayInitializer.setupConsentAfterInit(loadParams.consent)
                success(LevelPlayRewardedAdapter(loadParams))
            }
        }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // As with interstitials, consent is set up before parsing and therefore even when parsing
        // fails.
        LevelPlayInitializer.setupConsentAfterInit(Consent.createFrom(params))

        // Both banner adapters receive the weak activity reference and the requested size, because
        // they need a live activity when they load.
        return if (LevelPlayToggles.useNewBannerAPI) {
            when (val result = LevelPlayNewAPILoadParams.createFrom(params)) {
                is Either.Error -> error(result.error)
                is Either.Success -> success(
                    LevelPlayNewAPIBannerAdapter(
                        activityWeakReference,
                        bannerSize,
                        result.value
                    )
                )
            }
        } else {
            when (val result = LevelPlayLoadParams.createFrom(params)) {
                is Either.Error -> error(result.error)
                is Either.Success -> success(
                    LevelPlayBannerAdapter(
                        activityWeakReference,
                        bannerSize,
                        result.value
                    )
                )
            }
        }
    }
}
