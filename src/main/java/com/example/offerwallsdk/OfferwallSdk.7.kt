package com.example.offerwallsdk

import android.app.Activity
import android.content.Context
import android.util.Log
import com.example.offerwall.core.ProviderRegistry
import com.example.offerwallsdk.internal.BackendClient
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.internal.PrivacyResolver
import com.example.offerwallsdk.internal.ResilientBackendClient
import com.example.offerwallsdk.model.OfferwallBlock
import com.example.offerwallsdk.model.OfferwallConfig
import com.example.offerwallsdk.resilience.ConfigCache
import com.example.offerwallsdk.resilience.EventQueue
import com.example.offerwallsdk.resilience.SQLiteEventQueue
import com.example.offerwallsdk.resilience.SharedPreferencesConfigCache
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object OfferwallSdk {
    private const val TAG = "OfferwallSDK"
    @Volatile private var isInitializingProviders: Boolean = false

    private val lifecycleIdCounter = AtomicInteger(0)

    @Volatile private var availabilityEmitJob: Job? = null
    @Volatile private var availabilityBarrierDeadlineMs: Long = 0L


    @Volatile private var currentProviderKey: String? = null
    @Volatile private var currentAdSpace: String? = null
    @Volatile private var currentLifecycleId: Int = 0
    @Volatile private var pendingShowLifecycleId: Int = 0
    @Volatile private var lifecycleIdFromAvailability: Boolean = false
    @Volatile private var lastProviderAvailabilitySnapshot: ProviderAvailabilitySnapshot? = null
    private var currentProviderIndex: Int = 0
    private var initialized: Boolean = false
    private var listener: OfferwallListener? = null


    @Volatile private var applicationContext: Context? = null
    @Volatile private var ellavexApiKeyOverride: String? = null
    @Volatile private var eventPusher: OfferwallEventPusher? = null
    @Volatile private var offerwallBlock: OfferwallBlock? = null


    private val sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val providerPlan = mutableListOf<OfferwallConfig>()
    private val providerInstances = mutableListOf<InternalOfferwallProvider>()
    private val providerInitialized = mutableListOf<Boolean>()
    private val providerHasContent = mutableListOf<Boolean>()

    interface ConfigCallback {
        fun onSuccess(config: OfferwallConfig)
        fun onError(message: String)
    }


    private var backendClient: BackendClient? = null
    @Volatile private var configCache: ConfigCache? = null
    @Volatile private var eventQueue: EventQueue? = null


    /**
     * Requests made during provider initialisation, or while no barrier deadline is set (0), are
     * dropped rather than queued. Each accepted request cancels the pending one, so only the last
     * reason is logged and at most one snapshot is emitted per barrier.
     */
    private fun scheduleAvailabilitySnapshot(reason: String) {
        if (isInitializingProviders) {
            Log.d(TAG, "scheduleAvailabilitySnapshot ignored (initialization in progress), reason=$reason")
            return
        }

        if (availabilityBarrierDeadlineMs == 0L) {
            Log.d(TAG, "scheduleAvailabilitySnapshot ignored (no active barrier), reason=$reason")
            return
        }
        availabilityEmitJob?.cancel()
        availabilityEmitJob = sdkScope.launch {
            // Wait until the availability barrier expires before emitting the snapshot
            val waitMs = availabilityBarrierDeadlineMs - System.currentTimeMillis()
            if (waitMs > 0) {
                delay(waitMs)
            }
            Log.d(TAG, "Emitting availability snapshot, reason=$reason")
            emitProvidersAvailabilitySnapshot()
        }
    }

    // Lifecycle ids stay positive and wrap back to 1 on overflow
    private fun allocateNextLifecycleId(): Int {
        while (true) {
            val current = lifecycleIdCounter.get()
            // A counter that is 0 or negative also restarts at 1, so 0 never comes back. Elsewhere
            // 0 means "no lifecycle", and show() tests `currentLifecycleId != 0`. Int.MAX_VALUE is
            // followed by 1.
            val next = if (current < Int.MAX_VALUE && current > 0) current + 1 else 1
            // If another thread changed the counter since the read, the CAS fails and the loop
            // retries, so two callers never get the same id.
            if (lifecycleIdCounter.compareAndSet(current, next)) {
                return next
            }
        }
    }

    private fun startNewLifecycle() {
        currentLifecycleId = allocateNextLifecycleId()
        // The snapshot is emitted with the new id but before the flag is set, so show() still
        // refuses during the emit.
        emitProvidersAvailabilitySnapshot()
        lifecycleIdFromAvailability = true
        Log.d(TAG, "Lifecycle started: LC=$currentLifecycleId")
    }

    private fun endLifecycle(status: String, reason: String? = null) {
        // Clearing the flag and resetting the id to 0 makes show() abort with "no active
        // lifecycle" until startNewLifecycle() runs again.
        currentLifecycleId = 0
        currentProviderKey = null
        currentAdSpace = null
        lifecycleIdFromAvailability = false
        lastProviderAvailabilitySnapshot = null
    }

    private fun recheckProviderAvailabilityAfterClose(index: Int, providerName: String) {
        // The provider lists are indexed in parallel. An index past providerInstances, or a
        // provider not yet initialised, is ignored.
        val provider = providerInstances.getOrNull(index) ?: return
        if (providerInitialized.getOrNull(index) != true) {
            Log.d(TAG, "Skipping availability recheck for provider $providerName (not initialized)")
            return
        }
        // An exception from the provider counts as "no content", so one failing check cannot leave
        // a stale true behind.
        val hasContent = runCatching { provider.hasAvailableContent() }.getOrElse { e ->
            Log.w(TAG, "Error checking availability for provider $providerName after close: ${e.message}")
            false
        }
        Log.d(TAG, "Provider $providerName availability after close: $hasContent (index=$index)")
        providerHasContent[index] = hasContent
        notifyAvailabilityChangedIfNeeded()
    }

    fun fetchConfig(context: Context, clientId: String, appId: String? = null, apiKey: String, callback: ConfigCallback) {

        // A blank key is rejected before setEllavexApiKey(), so an earlier valid override is not
        // replaced.
        if (apiKey.isBlank()) {
            postToMain { callback.onError("Ellavex API Key is required. Call setEllavexApiKey() or use fetchConfig(..., apiKey, ...)") }
            return
        }
        setEllavexApiKey(apiKey)

        fetchConfig(context, clientId, appId, callback)
    }

    fun fetchConfig(context: Context, clientId: String, appId: String? = null, callback: ConfigCallback) {
        ProviderRegistry.initialize()
        Log.d(TAG, "Provider registry initialized. ${ProviderRegistry.getDebugInfo()}")

            initializeDebugPanel(context)
        val overriddenKey = ellavexApiKeyOverride?.takeIf { it.isNotBlank() }


        // Only the stored override supplies the key. A blank override counts as missing.
        val apiKeyToUse = overriddenKey


        if (apiKeyToUse == null) {
            Log.e(TAG, "Ellavex API Key is required. Call setEllavexApiKey() or use fetchConfig(context, clientId, appId, apiKey, callback)")
            postToMain { callback.onError("Ellavex API Key is required. Pass it via setEllavexApiKey() or fetchConfig(..., apiKey, ...)") }
            return
        }


        if (eventPusher == null) {
            resetEventPusher(apiKeyToUse)
        }

        // Cache and queue are created once with the application context and reused by later calls.
        // The backend clients below are rebuilt on every call.
        if (configCache == null) {
            configCache = SharedPreferencesConfigCache(context.applicationContext)
        }
        if (eventQueue == null) {
            eventQueue = SQLiteEventQueue(context.applicationContext)
        }

        val resilientClient = ResilientBackendClient(
            context.applicationContext,
            apiKeyToUse
        )
        backendClient = BackendClient.create(apiKeyToUse)




        val effectiveRequest = buildConfigRequest(
            context = context,
            clientId = clientId,
            appId = appId
        )

        Log.d(
            TAG,
            "Fetching config with segment context: country=${effectiveRequest.country}, platform=${effectiveRequest.platform}, " +
                "sdkVersion=${effectiveRequest.sdk_version}, appVersion=${effectiveRequest.app_version}, " +
                "hasAdId=${effectiveRequest.has_advertising_id}, publisherUserId=${effectiveRequest.publisher_user_id?.take(8)}, " +
                "xifa=${effectiveRequest.xifa.take(8)}, customKeys=${effectiveRequest.custom_properties?.keys ?: emptySet<String>()}"
        )

        sdkScope.launch {
            try {
                Log.d(TAG, "Attempting to fetch config from backend...")

                val result = resilientClient.fetchConfig(effectiveRequest)

                result.onSuccess { config ->
                    Log.d(TAG, "Config fetched successfully from backend")

                    val mergedConfig = mergePrivacy(
                        context = context,
                        config = config,
                        tcfConsentString = null,
                        usPrivacyString = null,
                        subjectToGdpr = null,
                        gdprConsent = null,
                        ccpaOptOut = null
                    )
                    // onSuccess runs on the IO dispatcher thread. Only the error paths are posted
                    // to the main thread.
                    callback.onSuccess(mergedConfig)
                }.onFailure { error ->
                    Log.e(TAG, "Failed to fetch config: ${error.message}", error)
                    postToMain { callback.onError(error.message ?: "Failed to fetch config") }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Unexpected error during config fetch", t)
                postToMain { callback.onError(t.message ?: "Unexpected error") }
            }
        }
    }

    private fun mergePrivacy(
        context: Context,
        config: OfferwallConfig,
        tcfConsentString: String?,
        usPrivacyString: String?,
        subjectToGdpr: Boolean?,
        gdprConsent: Boolean?,
        ccpaOptOut: Boolean?
    ): OfferwallConfig {
        val resolved = PrivacyResolver.resolve(context)
        // Precedence is PrivacyResolver value, then argument, then backend config. gdprConsent and
        // ccpaOptOut skip the resolver. Example: resolved TCF "A", argument null, config "B" gives
        // "A".
        return config.copy(
            gdprConsent = gdprConsent ?: config.gdprConsent,
            ccpaOptOut = ccpaOptOut ?: config.ccpaOptOut,
            tcfConsentString = resolved.tcfConsentString ?: tcfConsentString ?: config.tcfConsentString,
            usPrivacyString = resolved.usPrivacyString ?: usPrivacyString ?: config.usPrivacyString,
            subjectToGdpr = resolved.subjectToGdpr ?: subjectToGdpr ?: config.subjectToGdpr
        )
    }


    fun show(activity: Activity) {
        show(activity, null, null)
    }

    fun show(activity: Activity, adSpace: String?) {
        show(activity, null, adSpace)
    }

    fun show(activity: Activity, providerIdOverride: String?, adSpace: String?) {
        // Cleared first so that any early abort below leaves no ad space from a previous show().
        currentAdSpace = null
        Log.d(TAG, "show() called: initialized=$initialized, hasOfferwall=${hasAvailableOfferwall()}, lifecycleActive=$lifecycleIdFromAvailability, lc=$currentLifecycleId, providerOverride=$providerIdOverride, adSpace=$adSpace")
        if (!initialized) {
            Log.w(TAG, "show() aborted: not initialized")
            listener?.onShowFailed("SDK no inicializado")
            return
        }
        if (!hasAvailableOfferwall()) {
            Log.w(TAG, "show() aborted: no available offerwall")
            listener?.onShowFailed("No hay contenido disponible para mostrar")
            return
        }


        if (!lifecycleIdFromAvailability) {
            Log.w(TAG, "show() aborted: no active lifecycle")
            listener?.onShowFailed("No hay un ciclo de vida activo para mostrar")
            return
        }


        // An explicit provider id skips waterfall selection and the antifraud step in this method.
        if (!providerIdOverride.isNullOrBlank()) {
            showWithProviderOverride(activity, providerIdOverride, adSpace)
            return
        }

        // Without an ad space, the provider at currentProviderIndex is kept if it is initialised
        // and has content. Otherwise the default waterfall is scanned. An ad space always scans
        // its own waterfall.
        val (selectedConfig, selectedIndex) = if (adSpace.isNullOrBlank()) {
            val currentProvider = providerPlan.getOrNull(currentProviderIndex)
            val isCurrentAvailable = providerInitialized.getOrNull(currentProviderIndex) == true &&
                    providerHasContent.getOrNull(currentProviderIndex) == true

            if (currentProvider != null && isCurrentAvailable) {
                Log.d(TAG, "Using current provider at index $currentProviderIndex: ${currentProvider.provider}")
                Pair(currentProvider, currentProviderIndex)
            } else {
                Log.d(TAG, "Current provider (index=$currentProviderIndex) unavailable, falling back to waterfall scan")
                findFirstAvailableProviderFromWaterfall(resolveWaterfallForAdSpace(null))
            }
        } else {
            findFirstAvailableProviderFromWaterfall(resolveWaterfallForAdSpace(adSpace))
        }

        if (selectedConfig == null || selectedIndex < 0) {
            val errorMessage = "No hay provider disponible en el waterfall" +
                    if (!adSpace.isNullOrBlank()) " para ad_space '$adSpace'" else ""
            listener?.onShowFailed(errorMessage)
            return
        }

        val internal = providerInstances.getOrNull(selectedIndex)
        if (internal == null) {
            listener?.onShowFailed("Provider no inicializado: ${selectedConfig.provider}")
            return
        }


        // If normalisation returns null, the raw provider name is used as the event key.
        val providerKey = normalizeProviderKey(selectedConfig.provider) ?: selectedConfig.provider
        if (currentProviderKey != providerKey) {
            currentProviderKey = providerKey
        }
        val lifecycleId = currentLifecycleId
        // The id is captured here so later events can refer to the lifecycle this show began in.
        pendingShowLifecycleId = lifecycleId
        currentAdSpace = adSpace


        val waterfallSource = when {
            // The source is "ad_space_override" only when the overrides map has the exact ad space
            // as a key.
            adSpace != null && offerwallBlock?.adSpaceOverrides?.containsKey(adSpace) == true -> "ad_space_override"
            else -> "default"
        }

        val payload = mutableMapOf<String, Any?>(
            "lifecycle_id" to lifecycleId,
            "waterfall_source" to waterfallSource
        )
        if (!adSpace.isNullOrBlank()) {
            payload["ad_space"] = adSpace
        }

        Log.d(TAG, "show() emitting show_request (provider=$providerKey, lc=$lifecycleId, adSpace=$adSpace)")
        emitEvent("show_request", providerKey, lifecycleId = lifecycleId, adSpace = adSpace)
        sendDebugEvent("show_request", providerKey, payload)


        val antifraudDecision = evaluateAntifraudDecision(adSpace)

        if (antifraudDecision != null) {
            // Missing fields default to the permissive values: action GHOST, allow true, no
            // buffer.
            val actionTaken = antifraudDecision.optString("action_taken", "GHOST")
            val allow = antifraudDecision.optBoolean("allow", true)
            val bufferMs = antifraudDecision.optInt("buffer_ms", 0)

            val antifraudPayload = jsonToMap(antifraudDecision).toMutableMap()
            // These normalised values replace any same-named keys copied from the decision JSON.
            antifraudPayload["ad_space"] = adSpace ?: ""
            antifraudPayload["action_taken"] = actionTaken
            antifraudPayload["allow"] = allow
            antifraudPayload["buffer_ms"] = bufferMs


            getDeviceFingerprintV1(activity.applicationContext)?.let { deviceFp ->
                antifraudPayload["device_fingerprint"] = deviceFp
            }

            // A lifecycle id of 0 is sent as null.
            emitEvent("antifraud_decision", "ANTIFRAUD", antifraudPayload, if (currentLifecycleId != 0) currentLifecycleId else null, true, adSpace)
            sendDebugEvent("antifraud_decision", "ANTIFRAUD", antifraudPayload)




            if (!allow) {
                listener?.onShowFailed("Blocked by antifraud")
                return
            }

            // A positive buffer postpones the show on the main handler and returns at once. For
            // example, buffer_ms 1500 shows the provider 1.5 s later.
            if (bufferMs > 0) {
                val provider = internal
                getMainHandler().postDelayed({
                    provider.show(activity)
                }, bufferMs.toLong())
                return
            }
        } else {

            // With no decision, a GHOST event is still emitted, so every show_request is followed
            // by one antifraud_decision. The reason separates an unconfigured module from an
            // absent one.
            val ghostPayload = mapOf<String, Any?>(
                "ad_space" to (adSpace ?: ""),
                "enabled" to false,
                "reason" to if (isAntifraudAvailable()) "not_configured" else "module_missing",
                "action_taken" to "GHOST",
                "allow" to true,
                "buffer_ms" to 0
            )
            emitEvent("antifraud_decision", "ANTIFRAUD", ghostPayload, if (currentLifecycleId != 0) currentLifecycleId else null, true, adSpace)
            sendDebugEvent("antifraud_decision", "ANTIFRAUD", ghostPayload)
        }

        internal.show(activity)
    }

}
