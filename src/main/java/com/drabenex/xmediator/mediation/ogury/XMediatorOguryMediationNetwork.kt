/*
 * Entry point for Ogury mediation: it parses raw parameter maps into Ogury params, starts the SDK
 * and creates interstitial and rewarded adapters. Each instance holds its own SingleInit, so
 * isInitialized answers from what this object's initialize recorded rather than by querying the
 * SDK. Consent and child privacy from the params are applied on every initialize and every adapter
 * creation. A parse failure is returned as Either.Error before the SDK is started or an adapter is
 * built.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.ogury.cm.OguryChoiceManagerExternal
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryConfiguration
import java.lang.ref.WeakReference

class XMediatorOguryMediationNetwork : MediationNetwork {
    private val initOrchestrator: SingleInit = SingleInit()
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context,
    ): Either<AdapterLoadError, Boolean> {
        // A parse error is passed through; otherwise the answer depends only on the recorded asset
        // key.
        return when (val initParams = OguryInitParams.createFrom(params as? Map<String, String>)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>,
    ): Either<AdapterLoadError, Unit> {
        val initParams: OguryInitParams =
            when (val createResult = OguryInitParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
                is Either.Error -> return error(createResult.error)
                is Either.Success -> createResult.value
            }

        // The SDK is started with the application context and the parsed asset key.
        Ogury.start(
            OguryConfiguration
                .Builder(applicationContext.applicationContext, initParams.assetKey)
                .build()
        )
        // The init record is written only after start and consent succeed, so an exception in
        // either leaves the earlier record unchanged.
        updateConsent(Consent.createFrom(params))
        initOrchestrator.wasInitializedWith(initParams)
        return success(Unit)
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError.InvalidConfiguration, InterstitialAdapter> {
        // Consent is applied before parsing, so it takes effect even when the load params are
        // invalid and no adapter is returned.
        updateConsent(Consent.createFrom(params))
        return when (val interstitialLoadParamsResult =
            OguryLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(interstitialLoadParamsResult.error)
            is Either.Success -> success(
                OguryInterstitialAdapter(
                    interstitialLoadParamsResult.value, application
                )
            )
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, RewardedAdapter> {
        // Same sequence as the interstitial path, returning an OguryRewardedAdapter built with the
        // application as its context.
        updateConsent(Consent.createFrom(params))
        return when (val result = OguryLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(OguryRewardedAdapter(result.value, application))
        }
    }

    private fun updateConsent(consent: Consent) {
        // A null hasUserConsent leaves Ogury's consent untouched, but child privacy is applied on
        // every call.
        consent.hasUserConsent?.let { hasUserConsent ->
            OguryChoiceManagerExternal.setConsent(hasUserConsent, "CUSTOM")
        }
        Ogury.applyChildPrivacy(getOguryChildTreatment(consent))
    }

    // 0 = no tag, 1 = not child directed, 2 = child directed
    private fun getOguryChildTreatment(consent: Consent): Int = when {
        consent.isChildDirected == null -> 0
        // The else branch covers true, the only value left for a Boolean?.
        consent.isChildDirected == false -> 1
        else -> 2
    }

}
