/*
 * Integrates the IronSource demand-only SDK into the mediation layer. initialize applies consent,
 * checks the SDK and parses the init params. It then registers the interstitial and rewarded
 * listener objects, starts the SDK for interstitial, rewarded and banner units, and records the
 * params in a SingleInit. The adapter factories reapply consent, parse load params from the same
 * raw map and wrap the weak activity reference in a per-format adapter. Server bidder adapters
 * read the context saved by that record, and every failure is returned as an Either error rather
 * than thrown.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.ironsource.mediationsdk.logger.b
import com.weldedor.android.xmediator.core.api.ConsentUtils

import java.lang.ref.WeakReference

class XMediatorIronSourceMediationNetwork : ServerBidderNetwork, MediationNetwork {

    /**
     * Shared state: initialize writes the parsed params into it, while isInitialized and the
     * bidder adapters read from it.
     */
    private val initOrchestrator = SingleInit()

    /**
     * Parses the params the same way initialize does; a parse error is returned unchanged,
     * otherwise SingleInit answers for the parsed params.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val result = IronSourceInitParams.createFrom(applicationContext, params)) {
            is Either.Error -> result.error.error()
            is Either.Success -> initOrchestrator.isInitializedFor(result.value)
        }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Consent is applied first, so it reaches the SDK even when the check or the parsing below
        // fails.
        setupConsentBeforeInit(Consent.createFrom(params))
        // An error from the SDK check is returned before the params are parsed at all.
        return when (val sdkCheck = IronSourceSdkInitChecker.checkInit(javaClass)) {
            is Either.Error -> sdkCheck.error.error()
            is Either.Success -> when (val result = IronSourceInitParams.createFrom(applicationContext, params)) {
                is Either.Error -> result.error.error()
                is Either.Success -> {
                    val initParams = result.value
                    // Hooked in before the SDK is initialized, so any messages emitted during init
                    // already pass through the added logger.
                    enableDebugLogs(initParams)
                    IronSource.setMediationType(initParams.mediationName)
                    // Both listeners are set before the init call, and each is one shared instance
                    // rather than one per adapter.
                    IronSource.setISDemandOnlyInterstitialListener(IronSourceInterstitialManager)
                    IronSource.setISDemandOnlyRewardedVideoListener(IronSourceRewardedManager)
                    IronSource.initISDemandOnly(
                        applicationContext,
                        initParams.appKey,
                        IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.REWARDED_VIDEO,
                        IronSource.AD_UNIT.BANNER
                    )
                    // Recorded only after every step above has run, so isInitialized and the
                    // bidder adapters see these params only on the success path.
                    initOrchestrator.wasInitializedWith(initParams)
                    Unit.success()
                }
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Consent is reapplied on every adapter creation, but without the do-not-sell flag, which
        // only initialize sets.
        setupConsentAfterInit(Consent.createFrom(params))
        // Load params come from the same raw map; a parse error becomes the factory's error and no
        // adapter is built.
        return when (val result = IronSourceLoadParams.createFrom((params as? Map<String, String>) ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> IronSourceInterstitialAdapter(activityWeakReference, result.value).success()
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        setupConsentAfterInit(Consent.createFrom(params))
        return when (val result = IronSourceLoadParams.createFrom((params as? Map<String, String>) ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> IronSourceRewardedAdapter(activityWeakReference, result.value).success()
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        setupConsentAfterInit(Consent.createFrom(params))
        return when (val result = IronSourceLoadParams.createFrom((params as? Map<String, String>) ?: emptyMap())) {
            is Either.Error -> result.error.error()
            is Either.Success -> IronSourceBannerAdapter(
                activityWeakReference,
                result.value,
                bannerSize
            ).success()
        }
    }

    /**
     * All three formats share the same bidder logic, and each call builds a fresh instance.
     */
    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    private fun createServerBidderAdapter(): ServerBidderAdapter = object : ServerBidderAdapter {
        override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
            // Uses the context from the last recorded init; before initialize succeeds this is
            // null and is passed through as null.
            val bidData =
                IronSource.getISDemandOnlyBiddingData(initOrchestrator.lastInitParams?.applicationContext)
            return when {
                // A null or blank token counts as an initialization failure; otherwise it is sent
                // under buyer_uid, e.g. a token "abc" yields {buyer_uid=abc}.
                bidData.isNullOrBlank() -> AdapterLoadError.Initialization.error()
                else -> ServerBidderAdapterResponse(mapOf("buyer_uid" to bidData)).success()
            }
        }
    }

    private fun enableDebugLogs(ironSourceInitParams: IronSourceInitParams) {
        if (ironSourceInitParams.enableIrsDebugLogs) {
            IronSourceLoggerManager.getLogger()
                .addLogger(
                    b({ tag, message, _ ->
                        XMediatorLogger.info(Category.ironSource) { "tag: ${tag.name} - msg: $message" }
                        // Each SDK message is mirrored to the XMediator info log and to Logcat
                        // under the SDK tag's name.
                        Log.d(tag.name, message)
                    }, 0)
                )
        }
    }

    private fun setupConsentBeforeInit(consent: Consent) {
        // The flag is nullable; null counts as disabled and falls back to the explicit consent
        // value from the params.
        if (Consent.isConsentResolverEnabled == true) {
            updateWithConsentResolver()
        } else {
            setHasUserConsent(consent.hasUserConsent)
        }
        // Do-not-sell is set only on this pre-init path, after the consent value.
        setDoNotSell(consent.doNotSell)
        setIsChildDirected(consent.isChildDirected)
    }

    private fun setupConsentAfterInit(consent: Consent) {
        if (Consent.isConsentResolverEnabled == true) {
            updateWithConsentResolver()
        } else {
            setHasUserConsent(consent.hasUserConsent)
        }
        setIsChildDirected(consent.isChildDirected)
    }

    /**
     * A null value leaves the SDK's consent state unchanged; the same null rule holds for the two
     * metadata setters below.
     */
    private fun setHasUserConsent(hasUserConsent: Boolean?) {
        hasUserConsent?.let { IronSource.setConsent(it) }
    }

    private fun setDoNotSell(doNotSell: Boolean?) {
        doNotSell?.let {
            // Metadata takes strings, so the Boolean is written as "true" or "false".
            IronSource.setMetaData("do_not_sell", if (it) "true" else "false")
        }
    }

    private fun setIsChildDirected(isChildDirected: Boolean?) {
        isChildDirected?.let {
            // The child-directed flag also drives the device id opt-out: true sets both keys to
            // "true" and false sets both to "false".
            IronSource.setMetaData("is_child_directed", if (it) "true" else "false")
            IronSource.setMetaData("is_deviceid_optout", if (it) "true" else "false")
        }
    }

    private fun updateWithConsentResolver() {
        val logMessage = StringBuilder("Setting setHasUserConsent of vendorId:")
        // With no vendor id, consent is left untouched and only the prefix is logged. E.g. vendor
        // 5 with consent true logs "... vendorId: 5 with value: true" and calls setConsent(true).
        Consent.acVendorId?.toInt()?.let { vendor ->
            logMessage.append(" $vendor")
            with(ConsentUtils.hasAcConsent(vendor)) {
                logMessage.append(" with value: $this")
                setHasUserConsent(this)
            }
        }
        XMediatorLogger.debug(Category.ironSource) { logMessage.toString() }
    }
}
