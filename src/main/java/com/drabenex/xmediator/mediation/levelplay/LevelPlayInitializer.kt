/*
 * Brings up the LevelPlay SDK for the adapter and turns its callback-based init into a suspending
 * call. initialize parses the raw parameter map, checks the IronSource SDK, loads the toggles,
 * applies consent, registers the ad handlers and test-suite settings, then waits while
 * LevelPlay.init runs and returns the listener's outcome. lastAppKey is the shared state: only a
 * successful init sets it, and isInitialized compares new parameters against it. The toggles must
 * be read before the helper steps, since several of them branch on a toggle.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.content.Context
import android.util.Log
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.ironsource.Consent
import com.drabenex.xmediator.mediation.ironsource.IronSourceSdkInitChecker
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.drabenex.xmediator.mediation.levelplay.interstitial.LevelPlayInterstitialHandler
import com.drabenex.xmediator.mediation.levelplay.rewarded.LevelPlayRewardedHandler
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.ironsource.mediationsdk.logger.b
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.weldedor.android.xmediator.core.api.ConsentUtils
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

internal object LevelPlayInitializer {

    /**
     * Stays null until an init succeeds. The onInitSuccess listener is the only writer in this
     * code, and isInitialized reads it.
     */
    internal var lastAppKey: String? = null

    // Initializing again with a different app key than the last one is rejected.
    fun isInitialized(initParams: LevelPlayInitParams): Either<AdapterLoadError, Boolean> =
        if (lastAppKey != null && (if (lastAppKey == initParams.appKey) null else lastAppKey) != null) {
            error(AdapterLoadError.ReInitialization)
        } else {
            success(lastAppKey != null)
        }

    suspend fun initialize(
        params: Map<String, Any?>,
        activity: WeakReference<Activity>,
        applicationContext: Context
    ): Either<AdapterLoadError, Unit> =
        when (val createFromResult = LevelPlayInitParams.createFrom(params)) {
            is Either.Error -> error(createFromResult.error)
            is Either.Success -> initLevelPlay(createFromResult.value, activity, applicationContext)
        }

    private suspend fun initLevelPlay(
        initParams: LevelPlayInitParams,
        activity: WeakReference<Activity>,
        applicationContext: Context
    ): Either<AdapterLoadError, Unit> =
        when (val sdkInitCheck = IronSourceSdkInitChecker.checkInit(javaClass)) {
            is Either.Error -> error(sdkInitCheck.error)
            is Either.Success -> {
                // Must run first: enableDebugLogs, setTestSuite, setupBeforeInit and
                // getLegacyAdFormats all read these toggles, so a later call would see the
                // defaults or the previous init's values.
                LevelPlayToggles.readFrom(initParams)
                enableDebugLogs()
                // Consent, the handlers and the test-suite metadata are all applied before
                // LevelPlay.init is called.
                setupConsentBeforeInit(initParams.consent)
                LevelPlayInterstitialHandler.register()
                LevelPlayRewardedHandler.initWith(initParams)
                LevelPlayImpressionDataHandler.register()
                setTestSuite(applicationContext)
                // The named argument takes the calling coroutine's context from
                // kotlin.coroutines.coroutineContext. The parameter of the same name exists only
                // inside initializeLevelPlaySdk.
                initializeLevelPlaySdk(
                    coroutineContext = coroutineContext,
                    applicationContext,
                    initParams,
                    activity
                )
            }
        }

    /**
     * Bridges the callback-based init: wrapCallback hands the block a SafeContinuation, and the
     * init listener resumes it with success or AdapterLoadError.Initialization.
     */
    private suspend fun initializeLevelPlaySdk(
        coroutineContext: CoroutineContext,
        applicationContext: Context,
        initParams: LevelPlayInitParams,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> =
        coroutineContext.wrapCallback { sf ->
            levelPlaySdkInitBlock(activity, applicationContext, initParams)(sf)
        }

    /**
     * Runs just before LevelPlay.init. Network-state tracking is switched on only when the toggle
     * is set, and nothing is switched off otherwise.
     */
    private fun setupBeforeInit(context: Context) {
        if (LevelPlayToggles.trackNetworkState) {
            IronSource.shouldTrackNetworkState(context, true)
        }
    }

    /**
     * With the new banner API on, BANNER is left out of the legacy list, so the request names only
     * INTERSTITIAL and REWARDED; otherwise all three formats go in.
     */
    private fun getLegacyAdFormats(): List<LevelPlay.AdFormat> {
        return if (LevelPlayToggles.useNewBannerAPI) {
            listOf(LevelPlay.AdFormat.INTERSTITIAL, LevelPlay.AdFormat.REWARDED)
        } else {
            listOf(
                LevelPlay.AdFormat.INTERSTITIAL,
                LevelPlay.AdFormat.REWARDED,
                LevelPlay.AdFormat.BANNER
            )
        }
    }

    /**
     * When the debug toggle is set, this adds a logger to the IronSource logger manager. Its
     * callback copies each tag and message to XMediatorLogger under the levelPlay category and to
     * Logcat at debug level, and ignores the third argument.
     */
    private fun enableDebugLogs() {
        if (LevelPlayToggles.enableDebugLogs) {
            IronSourceLoggerManager.getLogger().addLogger(
                b(
                    { tag, message, _ ->
                        XMediatorLogger.info(Category.levelPlay) { "tag: ${tag.name} - msg: $message" }
                        Log.d(tag.name, message)
                    }, 0
                )
            )
        }
    }

    /**
     * Only when the test-suite toggle is on, this validates the integration and sets the
     * is_test_suite metadata to enable.
     */
    private fun setTestSuite(applicationContext: Context) {
        if (LevelPlayToggles.enableIntegrationTestSuite) {
            IntegrationHelper.validateIntegration(applicationContext)
            IronSource.setMetaData("is_test_suite", "enable")
        }
    }

    /**
     * Before init, all three consent signals are applied. A null isConsentResolverEnabled counts
     * as off, so the value from the Consent object is used.
     */
    private fun setupConsentBeforeInit(consent: Consent) {
        if (Consent.isConsentResolverEnabled == true) {
            updateWithConsentResolver()
        } else {
            setHasUserConsent(consent.hasUserConsent)
        }
        setDoNotSell(consent.doNotSell)
        setIsChildDirected(consent.isChildDirected)
    }

    /**
     * Unlike setupConsentBeforeInit, this does not touch do_not_sell; only user consent and the
     * child-directed settings are updated.
     */
    internal fun setupConsentAfterInit(consent: Consent) {
        if (Consent.isConsentResolverEnabled == true) {
            updateWithConsentResolver()
        } else {
            setHasUserConsent(consent.hasUserConsent)
        }
        setIsChildDirected(consent.isChildDirected)
    }

    /**
     * A null value leaves the SDK consent untouched rather than setting it to false.
     */
    private fun setHasUserConsent(hasUserConsent: Boolean?) {
        hasUserConsent?.let { IronSource.setConsent(hasUserConsent) }
    }

    /**
     * The flag is written as the string "true" or "false"; null skips the write.
     */
    private fun setDoNotSell(doNotSell: Boolean?) {
        doNotSell?.let {
            IronSource.setMetaData("do_not_sell", if (doNotSell) "true" else "false")
        }
    }

    /**
     * One flag drives two metadata keys: is_deviceid_optout always gets the same value as
     * is_child_directed.
     */
    private fun setIsChildDirected(isChildDirected: Boolean?) {
        isChildDirected?.let {
            IronSource.setMetaData("is_child_directed", if (isChildDirected) "true" else "false")
            IronSource.setMetaData(
                "is_deviceid_optout",
                if (isChildDirected) "true" else "false"
            )
        }
    }

    /**
     * Looks up consent for Consent.acVendorId through ConsentUtils and passes it on. With a null
     * vendor id nothing is set and only the prefix is logged; for vendor id 12 with consent, the
     * log reads "Setting setHasUserConsent of vendorId: 12 with value: true".
     */
    private fun updateWithConsentResolver() {
        StringBuilder("Setting setHasUserConsent of vendorId:").apply {
            Consent.acVendorId?.let {
                append(" $it")
                val hasAcConsent = ConsentUtils.hasAcConsent(it)
                append(" with value: $hasAcConsent")
                setHasUserConsent(hasAcConsent)
            }
        }.also { log ->
            XMediatorLogger.debug(Category.ironSource) { log.toString() }
        }
    }

    /**
     * Builds the init request from the app key, the legacy ad formats and an optional user id,
     * then calls LevelPlay.init. The outcome arrives later through the listener, which resumes
     * safeContinuation.
     */
    fun initializeNewApi(
        context: Context,
        appKey: String,
        userId: String?,
        safeContinuation: SafeContinuation<Either<AdapterLoadError, Unit>>
    ) {
        setupBeforeInit(context)

        val initRequestBuilder = LevelPlayInitRequest.Builder(appKey)
            .withLegacyAdFormats(getLegacyAdFormats())

        // Without a user id, withUserId is never called on the builder.
        userId?.let {
            initRequestBuilder.withUserId(userId)
        }

        LevelPlay.init(
            context,
            initRequestBuilder.build(),
            initializeNewApiListener(safeContinuation, appKey)
        )
    }

    /**
     * The SDK is started with the live activity when there is one, else with the application
     * context.
     */
    private fun levelPlaySdkInitBlock(
        activity: WeakReference<Activity>,
        applicationContext: Context,
        initParams: LevelPlayInitParams
    ): (SafeContinuation<Either<AdapterLoadError, Unit>>) -> Unit = { safeContinuation ->
        initializeNewApi(activity.get() ?: applicationContext, initParams.appKey, initParams.userId, safeContinuation)
    }

    /**
     * Only a successful init records the app key, so isInitialized answers true for it from then on.
     */
    private fun initializeNewApiListener(
        safeContinuation: SafeContinuation<Either<AdapterLoadError, Unit>>,
        appKey: String
    ): LevelPlayInitListener = object : LevelPlayInitListener {
        override fun onInitSuccess(configuration: LevelPlayConfiguration) {
            XMediatorLogger.info(Category.levelPlay) { "LevelPlay initialized with app key $appKey" }
            // The key is recorded before the continuation is resumed, so the waiting caller
            // already finds it when it continues.
            lastAppKey = appKey
            safeContinuation.resume(success(Unit))
        }

        override fun onInitFailed(initError: LevelPlayInitError) {
            XMediatorLogger.error(Category.levelPlay) { "LevelPlay init failed: $initError" }
            // lastAppKey is left as it was, so a failed init neither marks this key as initialized
            // nor clears an earlier one.
            safeContinuation.resume(error(AdapterLoadError.Initialization))
        }
    }
}
