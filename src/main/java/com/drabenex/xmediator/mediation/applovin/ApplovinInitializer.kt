/*
 * Initializes the AppLovin SDK for the mediation layer and applies privacy and child-directed
 * settings from a params map. `initialize` checks new parameters against the last accepted ones
 * and records them. Under a mutex it then builds SDK settings, fetching the device advertising ID
 * off the main thread in test mode, and obtains the SDK instance. It suspends until the SDK's init
 * callback marks the state initialized. `isInitialized` and `isTest` read this shared state, while
 * `updateConsent` and `checkNotCoppa` work only on the map they receive.
 */
package com.drabenex.xmediator.mediation.applovin

import android.content.Context
import androidx.annotation.VisibleForTesting

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.utils.Consent
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlin.Unit
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ApplovinInitializer {
    /**
     * Serializes SDK creation and initialization so concurrent `initialize` calls run one after
     * another; the parameter check and the `lastInitParams` write happen before the lock is taken.
     */
    private val mutex = Mutex()
    /**
     * Assigned as soon as an instance is obtained, before its init callback fires, so non-null
     * alone does not mean the SDK is ready.
     */
    @VisibleForTesting
    internal var appLovinSdk: AppLovinSdk? = null
    /**
     * Set true only inside the `initializeSdk` callback and never reset in this object.
     */
    @VisibleForTesting
    internal var initialized: Boolean = false
    /**
     * Parameters of the latest `initialize` call that passed validation; later calls are checked
     * against them and `isTest` reads them.
     */
    private var lastInitParams: AppLovinInitParams? = null

    /**
     * Conflicting parameters yield `ReInitialization`; otherwise true only once the callback has
     * fired and an instance exists, so false before any initialization.
     */
    fun isInitialized(params: AppLovinInitParams): Either<AdapterLoadError, Boolean> {
        val error = checkEqualMediation(params)
        if (error != null) {
            return error.error()
        }

        return success(initialized && appLovinSdk != null)
    }

    fun isTest(): Boolean {
        return lastInitParams?.isTest ?: false
    }

    suspend fun initialize(context: Context, params: AppLovinInitParams): Either<AdapterLoadError, Unit> {
        val error = checkEqualMediation(params)
        if (error != null) {
            return error.error()
        }

        // Stored before locking, so a second caller is validated against these even while the
        // first is still initializing.
        lastInitParams = params

        // Returning inside `withLock` ends `initialize` with the init result and still releases
        // the lock.
        mutex.withLock {
            return initApplovinSdk(
                params = params,
                context = context
            )
        }
    }

    // A new initialization must keep the SDK key and mediation name of the previous one.
    private fun checkEqualMediation(params: AppLovinInitParams): AdapterLoadError? {
        // Example: a first init with sdkKey "A" followed by one with "B" gives `ReInitialization`
        // unless the second sets the bypass flag; with no earlier init both `takeIf` chains are
        // null and no error is returned.
        return when {
            params.enableByPassInitValidation -> {
                null
            }
            lastInitParams?.takeIf { lastInit ->
                lastInit.sdkKey != params.sdkKey
            } != null -> {
                AdapterLoadError.ReInitialization
            }
            lastInitParams?.takeIf { lastInit ->
                lastInit.mediationName != params.mediationName
            } != null -> {
                AdapterLoadError.ReInitialization
            }
            else -> {
                null
            }
        }
    }

    private suspend fun initApplovinSdk(
        params: AppLovinInitParams,
        context: Context,
    ): Either<AdapterLoadError, Unit> {
        XMediatorLogger.debug(params.categoryLogging) {
            "Initializing AppLovin SDK"
        }
        // The instance is published before init completes, which is why `isInitialized` also
        // checks `initialized`.
        val sdk = createAppLovinSdk(context, params).also { appLovinSdk = it }
        // Suspends until the SDK's init callback resumes the continuation; this path only ever
        // produces success.
        return wrapCallback(coroutineContext) { safeContinuation: SafeContinuation<Either<AdapterLoadError, Unit>> ->
            sdk.initializeSdk {
                initialized = true
                safeContinuation.resume(success(Unit))
            }
        }
    }

    private suspend fun createAppLovinSdk(applicationContext: Context, initParams: AppLovinInitParams): AppLovinSdk {
        val settings = createInitSettings(applicationContext, initParams)
        // The mediation provider and, when present, the plugin version are set on the returned
        // instance before `initializeSdk` is called.
        return AppLovinSdk.getInstance(initParams.sdkKey, settings, applicationContext)
            .apply { mediationProvider = initParams.mediationName }
            .apply { initParams.versionName?.let { setPluginVersion(it) } }
    }

    private suspend fun createInitSettings(
        applicationContext: Context,
        initParams: AppLovinInitParams
    ): AppLovinSdkSettings {
        return AppLovinSdkSettings(applicationContext).apply {
            setCreativeDebuggerEnabled(initParams.isTest)
            // Holds this device's advertising ID only in test mode; otherwise the list is empty.
            testDeviceAdvertisingIds = getTestAdvertisingIds(
                context = applicationContext,
                isTest = initParams.isTest
            )
            setVerboseLogging(initParams.isVerbose)
            if (initParams.enableBlackScreenFixes) {
                setExtraParameter("enable_black_screen_fixes", "true")
            }
            // When null, the SDK's default initialization ad units are left unchanged.
            initParams.initializationAdUnits?.let {
                initializationAdUnitIds = it.toList()
            }
        }
    }

    private suspend fun getTestAdvertisingIds(context: Context, isTest: Boolean): List<String> {
        return when {
            // `listOfNotNull` turns a missing advertising ID into an empty list.
            isTest -> listOfNotNull(getGAID(context))
            else -> emptyList()
        }
    }

    private suspend fun getGAID(context: Context): String? {
        // The advertising ID lookup blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        }
    }

    @VisibleForTesting
    internal fun updateConsent(params: Map<String, Any?>, context: Context, category: String) {
        // When the consent resolver is enabled it handles user consent instead of the flag below;
        // do-not-sell is applied in either case.
        if (with(Consent) { params.isConsentResolverEnabled() }) {
            Consent.updateConsentResolver(params, context, Category(category))
        } else {
            // A missing or non-Boolean value leaves the SDK's consent setting untouched.
            val hasUserConsent = params["com_drabenex_xmediator_has_user_consent"] as? Boolean
            if (hasUserConsent != null) {
                XMediatorLogger.debug(category) {
                    "Setting AppLovin has user consent: $hasUserConsent"
                }
                AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context)
            }
        }
        val doNotSell = params["com_drabenex_xmediator_do_not_sell"] as? Boolean
        if (doNotSell != null) {
            XMediatorLogger.debug(category) {
                "Setting AppLovin do not sell: $doNotSell"
            }
            AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
        }
    }

    @VisibleForTesting
    internal fun checkNotCoppa(params: Map<String, Any?>): Either<AdapterLoadError, Unit> {
        // The value is converted to a string and then parsed, so a Boolean true or the text "true"
        // in any case counts as child-directed; anything else, or a missing key, counts as false.
        val isCoppa = params["com_weldedor_xmediator_is_child_directed"]?.toString()?.toBoolean() ?: false
        return when {
            isCoppa -> {
                coppaNotSupportedError()
            }
            else -> {
                success(Unit)
            }
        }
    }

    /**
     * Returns a fixed code and reason on the error side of `Either`.
     */
    private fun coppaNotSupportedError() = AdapterLoadError.RequestFailed(
        100200,
        "coppa_not_supported",
        "Is child directed set to true but not supported by the network"
    ).error()
}
