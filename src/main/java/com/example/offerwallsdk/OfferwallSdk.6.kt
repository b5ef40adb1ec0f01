package com.example.offerwallsdk

import android.content.Context
import android.os.Looper
import android.util.Log
import com.example.offerwallsdk.internal.ConfigRequest
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.internal.OfferwallEventDescriptor
import com.example.offerwallsdk.model.OfferwallConfig
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.math.min

object OfferwallSdk {

    private const val TAG = "OfferwallSDK"

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Everything
     * launched here runs on the main thread.
     */
    internal val sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile
    private var applicationContext: Context? = null

    internal var listener: OfferwallListener? = null
    private var trackingListener: OfferwallTrackingListener? = null
    @Volatile
    private var eventPusher: OfferwallEventPusher? = null

    internal var initialized: Boolean = false
    @Volatile
    private var currentProviderKey: String? = null
    @Volatile
    private var currentUserId: String? = null
    @Volatile
    private var currentPlacement: String? = null
    @Volatile
    private var currentAdSpace: String? = null
    @Volatile
    private var debugDataCollector: Any? = null
    @Volatile
    private var lastKnownAvailability: Boolean = false
    @Volatile
    private var lastKnownAppId: String? = null
    @Volatile
    private var lastKnownAppVersion: String? = null
    @Volatile
    private var lastKnownSdkVersion: String? = "0.1.0-beta".takeIf { it.isNotBlank() }
    @Volatile
    private var lastKnownCountry: String? = null
    @Volatile
    private var advertisingId: String? = null
    @Volatile
    private var publisherUserId: String? = null
    @Volatile
    private var experimentOverrides: MutableMap<String, String> = mutableMapOf()
    @Volatile
    private var experimentOverrideIds: MutableMap<String, String> = mutableMapOf()
    @Volatile
    private var lastExperimentAssignments: List<ExperimentAssignment> = emptyList()

    // GDPR / CCPA Consent Fields
    internal var gdprConsent: Boolean? = null
    internal var tcfConsentString: String? = null
    internal var ccpaOptOut: Boolean? = null
    internal var subjectToGdpr: Boolean? = null
    internal var usPrivacyString: String? = null

    // ==================== Multi-Adapter Support ====================

    /**
     * Provider instances, one slot per configured provider.
     */
    internal val providerInstances: MutableList<InternalOfferwallProvider?> = mutableListOf()

    /**
     * Initialization status per provider index.
     */
    internal val providerInitialized: MutableList<Boolean> = mutableListOf()

    /**
     * Whether each provider slot is currently initializing.
     */
    internal val providerInitializing: MutableList<Boolean> = mutableListOf()

    /**
     * Availability tracking: whether each slot reported content available.
     */
    internal val providerHasContent: MutableList<Boolean> = mutableListOf()

    /**
     * Index of the provider currently in use.
     */
    internal var currentProviderIndex: Int = 0

    /**
     * Availability retry state per provider index.
     */
    private val availabilityRetryStates: MutableMap<Int, AvailabilityRetryState> = mutableMapOf()

    // Initializes a single provider at the specified index
    private fun initSingleProviderAt(
        context: Context,
        index: Int,
        config: OfferwallConfig,
        userListener: OfferwallListener?
    ) {
        // Unknown keys fall back to trimmed, dash-to-underscore, upper-case form, so " my-provider
        // " becomes "MY_PROVIDER". Locale.US keeps the upper-casing independent of the device
        // language.
        val normalizedKey = normalizeProviderKey(config.provider) ?: config.provider.trim().replace('-', '_').uppercase(Locale.US)

        val provider = buildProviderByKey(normalizedKey)
        if (provider == null) {
            sendDebugEvent(
                "init_provider_failed",
                config.provider,
                mapOf("reason" to "not_supported")
            )
            if (index == currentProviderIndex) {
                listener?.onInitializationFailed("Proveedor no soportado: ${config.provider}")
            }
            if (userListener != null && userListener !== listener) {
                userListener.onInitializationFailed("Proveedor no soportado: ${config.provider}")
                listener?.onInitializationFailed("Proveedor no soportado: ${config.provider}")
            } else {
                listener?.onInitializationFailed("Proveedor no soportado: ${config.provider}")
            }
            // The parallel provider lists must already hold a slot for index. Setting an element
            // past their size throws.
            providerInitializing[index] = false
            return
        }

        providerInstances[index] = provider
        // Only the slot in use updates the current key, user and placement. Other slots initialize
        // without touching them.
        if (index == currentProviderIndex) {
            currentProviderKey = normalizedKey
            currentUserId = config.userId
            currentPlacement = config.placement
        }

        val wrapperListener = object : OfferwallListener {

            override fun onInitializationCompleted() {
                providerInitializing[index] = false
                providerInitialized[index] = true

                sendDebugEvent(
                    "init_provider_success",
                    config.provider,
                    mapOf("provider_index" to index, "provider_key" to normalizedKey, "is_current" to (index == currentProviderIndex))
                )

                // Send current provider plan state to debug panel
                sendDebugProviderPlan()

                if (index == currentProviderIndex) {
                    // The listener callback runs in a posted main-thread coroutine, and
                    // initialized becomes true only after that callback returns.
                    sdkScope.launch {
                        listener?.onInitializationCompleted()
                        initialized = true
                    }
                }

                userListener?.onInitializationCompleted()
            }

            override fun onInitializationFailed(message: String) {
                providerInitializing[index] = false
                providerInitialized[index] = false

                sendDebugEvent(
                    "init_provider_failed",
                    config.provider,
                    mapOf("error" to message, "provider_index" to index, "provider_key" to normalizedKey, "is_current" to (index == currentProviderIndex))
                )

                if (index == currentProviderIndex) {
                    sdkScope.launch {
                        initialized = false
                        listener?.onInitializationFailed(message)
                    }
                }

                userListener?.onInitializationFailed(message)
                checkAllProvidersInitialized(listOf(config), userListener)
            }

            override fun onOfferwallShown() {
                if (index == currentProviderIndex) {
                    listener?.onOfferwallShown()
                }
                userListener?.onOfferwallShown()
            }

            override fun onOfferwallClosed() {
                if (index == currentProviderIndex) {
                    listener?.onOfferwallClosed()
                }
                userListener?.onOfferwallClosed()
            }

            override fun onOfferwallError(error: OfferwallError) {
                if (index == currentProviderIndex) {
                    listener?.onOfferwallError(error)
                }
                userListener?.onOfferwallError(error)
            }

            override fun onAvailabilityChanged(providerKey: String, isAvailable: Boolean) {
                val isCurrentProvider = index == currentProviderIndex
                if (isCurrentProvider) {
                    listener?.onAvailabilityChanged(isAvailable)
                }
                // Always capture as lastKnownAvailability
                lastKnownAvailability = isAvailable
                // Always forward to user listener with the specific provider key
                userListener?.onAvailabilityChanged(providerKey, isAvailable)
            }

            // Unlike the keyed variant, the main listener is reached through a posted coroutine,
            // so on the main thread it runs after this method returns.
            override fun onAvailabilityChanged(isAvailable: Boolean) {
                lastKnownAvailability = isAvailable
                if (index == currentProviderIndex) {
                    sdkScope.launch { listener?.onAvailabilityChanged(isAvailable) }
                }
                userListener?.onAvailabilityChanged(isAvailable)
            }

            override fun onUserRewarded(reward: OfferwallReward) {
                if (index == currentProviderIndex) {
                    listener?.onUserRewarded(reward)
                }
                userListener?.onUserRewarded(reward)
            }
        }

        // This flag is set before initialize, so a completion callback fired synchronously from
        // inside initialize clears it rather than being overwritten.
        providerInitializing[index] = true
        provider.initialize(context, config, wrapperListener)
    }

    // Initializes a single provider asynchronously with credential validation
    private fun initSingleProviderAtAsync(
        context: Context,
        index: Int,
        config: OfferwallConfig,
        userListener: OfferwallListener?
    ) {
        val normalizedKey = normalizeProviderKey(config.provider) ?: config.provider.trim().replace('-', '_').uppercase(Locale.US)

        val provider = buildProviderByKey(normalizedKey)
        if (provider == null) {
            sendDebugEvent(
                "init_provider_failed",
                config.provider,
                mapOf("reason" to "not_supported")
            )
            if (index == currentProviderIndex) {
                listener?.onInitializationFailed("Proveedor no soportado: ${config.provider}")
            }
            userListener?.onInitializationFailed("Proveedor no soportado: ${config.provider}")
            providerInitializing[index] = false
            return
        }

        // Set provider instance immediately (assume init succeeds)
        // If it fails async, we'll set it to null
        providerInstances[index] = provider

        if (index == currentProviderIndex) {
            currentProviderKey = normalizedKey
            currentUserId = config.userId
            currentPlacement = config.placement
        }

        providerInitializing[index] = true

        // Validate credentials asynchronously
        sdkScope.launch {
            // The timeout bounds only the connectivity check and the initialize call itself.
            // Callbacks the provider delivers later are not covered by it.
            try {
                // Timeout for initialization to prevent hanging threads
                withTimeout(Constants.PROVIDER_INIT_TIMEOUT_MS) {
                    // Check for network connectivity first
                    val hasNetwork = checkNetworkConnectivity(context)
                    if (!hasNetwork) {
                        // This message reaches listeners through e.message in the general catch
                        // below.
                        throw Exception(ErrorMessages.CONNECTIVITY_ERROR)
                    }

                    // Create internal listener wrapper
                    val wrappedListener = createAsyncWrapperListener(index, config, normalizedKey, userListener)
                    provider.initialize(context, config, wrappedListener)
                }
            } catch (e: TimeoutCancellationException) {
                Log.e(TAG, "Provider $normalizedKey initialization timeout after ${Constants.PROVIDER_INIT_TIMEOUT_MS}ms")
                sendDebugEvent(
                    "init_provider_failed",
                    config.provider,
                    mapOf(
                        "error" to "Initialization timeout",
                        "timeout_ms" to Constants.PROVIDER_INIT_TIMEOUT_MS,
                        "provider_index" to index,
                        "provider_key" to normalizedKey
                    )
                )
                // The slot is cleared so a timed-out provider is not used afterwards.
                providerInstances[index] = null
                handleProviderInitFailure(index, config, normalizedKey, ErrorMessages.TIMEOUT_ERROR, userListener)
            } catch (e: Exception) {
                Log.e(TAG, "Provider $normalizedKey initialization failed: ${e.message}", e)
                providerInstances[index] = null
                // A null exception message falls back to the generic error text.
                val errorMessage = e.message ?: ErrorMessages.UNKNOWN_ERROR
                handleProviderInitFailure(index, config, normalizedKey, errorMessage, userListener)
            }
        }
    }

    /**
     * Runs on the IO dispatcher. It returns true when ConnectivityManager is unavailable or the
     * check throws. Otherwise it needs both INTERNET and VALIDATED, so no active network (null
     * capabilities) gives false.
     */
    internal suspend fun checkNetworkConnectivity(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                    ?: return@withContext true // Assume connected if we can't check
                val network = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                        capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to check network connectivity", e)
                true // Assume connected to avoid false negatives
            }
        }

    internal fun createAsyncWrapperListener(
        index: Int,
        config: OfferwallConfig,
        normalizedKey: String,
        userListener: OfferwallListener?
    ): OfferwallListener {
        return object : OfferwallListener {
            override fun onInitializationCompleted() {
                // The !! relies on the slot still holding the instance stored before validation
                // started. It throws if the slot was nulled by a timeout or error and the provider
                // reports success afterwards.
                handleProviderInitSuccess(index, config, normalizedKey, providerInstances[index]!!, userListener)
            }

            override fun onInitializationFailed(message: String) {
                handleProviderInitFailure(index, config, normalizedKey, message, userListener)
            }

            override fun onOfferwallShown() {
                if (currentProviderIndex == index) {
                    listener?.onOfferwallShown()
                }
                userListener?.onOfferwallShown()
            }

            override fun onOfferwallClosed() {
                if (currentProviderIndex == index) {
                    listener?.onOfferwallClosed()
                }
                userListener?.onOfferwallClosed()
            }

            override fun onOfferwallError(error: OfferwallError) {
                if (currentProviderIndex == index) {
                    listener?.onOfferwallError(error)
                }
                userListener?.onOfferwallError(error)
            }

            /**
             * Both availability variants go to the same handler with this slot's normalized key.
             * The key the provider passes is ignored.
             */
            override fun onAvailabilityChanged(providerKey: String, isAvailable: Boolean) {
                handleProviderAvailabilityChanged(index, normalizedKey, isAvailable, userListener)
            }

            override fun onAvailabilityChanged(isAvailable: Boolean) {
                handleProviderAvailabilityChanged(index, normalizedKey, isAvailable, userListener)
            }

            override fun onUserRewarded(reward: OfferwallReward) {
                if (currentProviderIndex == index) {
                    listener?.onUserRewarded(reward)
                }
                userListener?.onUserRewarded(reward)
            }
        }
    }

    internal fun handleProviderInitSuccess(
        index: Int,
        config: OfferwallConfig,
        normalizedKey: String,
        provider: InternalOfferwallProvider,
        userListener: OfferwallListener?
    ) {
        providerInitializing[index] = false
        providerInitialized[index] = true
        sendDebugEvent(
            "init_provider_success",
            config.provider,
            mapOf(
                "provider_index" to index,
                "provider_key" to normalizedKey,
                "credentials_validated" to true
            )
        )
        // Send current provider plan state to debug panel
        sendDebugProviderPlan()

        // Launch coroutine for suspending calls
        sdkScope.launch {
            // Only the current slot notifies the main listener and drives aggregated availability.
            // Other slots just record their content state.
            if (index == currentProviderIndex) {
                listener?.onInitializationCompleted()
                val hasContent = provider.hasOfferwall()
                providerHasContent[index] = hasContent

                if (hasContent) {
                    cancelAvailabilityRetry(index, reason = "provider_available")
                } else {
                    scheduleAvailabilityRetry(index)
                }

                // Update aggregated availability across ALL initialized providers
                updateAggregatedAvailability()

                sendDebugEvent(
                    "provider_activated",
                    config.provider,
                    mapOf("active" to true)
                )
            } else {
                providerHasContent[index] = provider.hasOfferwall()
                // Safe to call whether or not content was found: the scheduler cancels instead
                // when the slot already has content.
                scheduleAvailabilityRetry(index)
            }

            userListener?.onInitializationCompleted()
        }
    }

    internal fun handleProviderInitFailure(
        index: Int,
        config: OfferwallConfig,
        normalizedKey: String,
        message: String,
        userListener: OfferwallListener?
    ) {
        providerInitializing[index] = false
        providerInitialized[index] = false

        sendDebugEvent(
            "init_provider_failed",
            config.provider,
            mapOf(
                "error" to message,
                "provider_index" to index,
                "provider_key" to normalizedKey,
                "is_current" to (index == currentProviderIndex)
            )
        )

        if (index == currentProviderIndex) {
            initialized = false
            listener?.onInitializationFailed(message)
        }

        if (userListener != null && userListener !== listener) {
            userListener.onInitializationFailed(message)
            listener?.onInitializationFailed(message)
        } else {
            listener?.onInitializationFailed(message)
        }

        // Update availability since this provider is now false
        updateProviderAvailability(index, false)
        // Retry state is dropped because scheduling requires the slot to be initialized.
        cancelAvailabilityRetry(index, reason = "init_failed")
    }

    /**
     * A null flag counts as false.
     */
    internal fun Boolean?.orDefault(): Boolean = this ?: false

    private fun cancelAllAvailabilityRetries() {
        // Snapshot the states before clearing, so the job cancellations walk a copy and not the
        // map being emptied.
        val items = availabilityRetryStates.values.toList()
        availabilityRetryStates.clear()
        items.forEach { state ->
            state.job?.cancel()
        }
    }

    /**
     * The entry is removed from the map first. With cancelJob false the job is left running and
     * only forgotten. A log line is written only when the job was still active.
     */
    internal fun cancelAvailabilityRetry(index: Int, reason: String? = null, cancelJob: Boolean = true) {
        val state = availabilityRetryStates.remove(index) ?: return
        val job = state.job
        if (job?.isActive == true) {
            if (reason != null) {
                Log.d(TAG, "Cancelling availability retry for provider index $index due to $reason")
            } else {
                Log.d(TAG, "Cancelling availability retry for provider index $index")
            }
            if (cancelJob) {
                state.job?.cancel()
            }
        } else if (cancelJob) {
            state.job?.cancel()
        }
    }

    internal fun scheduleAvailabilityRetry(index: Int) {
        // Retries need both a stored provider instance and a completed initialization for the
        // slot.
        val provider = providerInstances.getOrNull(index) ?: return
        if (providerInitialized.getOrNull(index) != true) return
        // A slot that already reports content drops its retry state instead of scheduling.
        if (providerHasContent.getOrNull(index).orDefault()) {
            cancelAvailabilityRetry(index, reason = "already_available")
            return
        }

        // getOrPut runs on a plain map outside any lock. Only the per-slot state object is
        // synchronized.
        val state = availabilityRetryStates.getOrPut(index) { AvailabilityRetryState() }
        synchronized(state) {
            val existingJob = state.job
            // Only one retry loop may run per slot. A second call while one is active does
            // nothing.
            if (existingJob?.isActive == true) {
                return
            }

            // The attempt count resets only when no job was ever stored. A job that has ended but
            // is still in the map keeps its count, so backoff resumes where it stopped.
            if (existingJob == null) {
                state.attempt = 0
            }

            state.job = sdkScope.launch {
                while (isActive) {
                    val attempt = state.attempt
                    val delayMs = computeAvailabilityRetryDelay(attempt)
                    // The delay comes before the check, so the first availability probe happens 3
                    // s after scheduling, not immediately.
                    delay(delayMs)

                    if (!isActive) break
                    if (!provider.isProviderReady()) {
                        // The cap of 16 stops the counter growing without bound. From attempt 5 on
                        // the delay is already pinned at 60 s.
                        state.attempt = (attempt + 1).coerceAtMost(16)
                        continue
                    }

                    val hasOffer = provider.hasOfferwall()
                    if (hasOffer) {
                        updateProviderAvailability(index, true)
                        // The loop ends once content is found. The state stays in the map with an
                        // inactive job, and cancelAvailabilityRetry or a later schedule removes or
                        // reuses it.
                        break
                    }
                    state.attempt = (attempt + 1).coerceAtMost(16)
                }
            }
        }
    }

    // Exponential backoff starting at 3 s, capped at 60 s
    internal fun computeAvailabilityRetryDelay(attempt: Int): Long {
        // Delays by attempt: 0 → 3 s, 1 → 6 s, 2 → 12 s, 3 → 24 s, 4 → 48 s, and 5 or more → 60 s
        // (3000 × 32 = 96000, capped).
        if (attempt <= 0) return 3000L
        // Clamping the shift to 20 keeps 1 shl n times 3000 well inside Long range for any attempt
        // value.
        val multiplier = (1L shl attempt.coerceAtMost(20))
        return min(multiplier * 3000L, 60000L)
    }


    // ==================== Config Request Builder ====================

    internal fun buildConfigRequest(
        context: Context,
        clientId: String,
        appId: String?
    ): ConfigRequest {
        val appContext = context.applicationContext
        // This is kept so override loading can reach storage later without a context argument.
        applicationContext = appContext
        val countryCode = resolveDeviceCountry(context)
        val resolvedAppVersion = resolveAppVersion(context)
        val resolvedSdkVersion = "0.1.0-beta".takeIf { it.isNotBlank() }
        val customPropertiesSnapshot = getCustomPropertiesSnapshot()
        val overridePayload = resolveAbTestOverridePayload()
        
        // Only fetch the advertising ID off the main thread
        val resolvedAdvertisingId = if (Looper.myLooper() != Looper.getMainLooper()) {
            ensureAdvertisingId(appContext)
        } else {
            advertisingId // Use cached value without fetching
        }
        val advertisingIdAvailable = resolvedAdvertisingId != null
        
        val resolvedPublisherUserId = publisherUserId?.takeIf { it.isNotEmpty() }
        // The request's advertisingId field carries this value. The resolved advertising ID goes
        // separately in advertisingIdValue.
        val xifa = ensureXifa(appContext)

        // The request carries only an explicitly provided appId;
        // lastKnownAppId falls back to the package name
        val resolvedAppId = appId?.takeIf { it.isNotBlank() }

        lastKnownAppId = resolvedAppId ?: context.packageName.takeIf { it.isNotBlank() }
        Log.d(TAG, "App ID resolved - provided: $appId, resolved: $resolvedAppId, stored in lastKnownAppId: $lastKnownAppId, packageName: ${context.packageName}")
        lastKnownCountry = countryCode
        lastKnownAppVersion = resolvedAppVersion
        lastKnownSdkVersion = resolvedSdkVersion

        val resolvedBundleId = context.packageName.takeIf { it.isNotBlank() }
        
        // GDPR/CCPA
        val tc = tcfConsentString?.takeIf { it.isNotBlank() }
        val usp = usPrivacyString?.takeIf { it.isNotBlank() }
        val gdpr = subjectToGdpr ?: false
        val gdprC = gdprConsent ?: false
        val limit = ccpaOptOut ?: false

        // An empty custom-properties snapshot is sent as null instead of an empty map.
        return ConfigRequest(
            clientId = clientId,
            appId = resolvedAppId,
            bundleId = resolvedBundleId,
            userId = resolvedPublisherUserId,
            advertisingId = xifa,
            tcString = tc,
            uspString = usp,
            subjectToGdpr = gdpr,
            gdprConsent = gdprC,
            limitAdTracking = limit,
            countryCode = countryCode,
            platform = "android",
            sdkVersion = resolvedSdkVersion,
            appVersion = resolvedAppVersion,
            advertisingIdAvailable = advertisingIdAvailable,
            advertisingIdValue = resolvedAdvertisingId,
            customProperties = customPropertiesSnapshot.takeIf { it.isNotEmpty() },
            abTestOverride = overridePayload
        )
    }

    // Builds the A/B test override sent with the config request while the debug panel is enabled
    private fun resolveAbTestOverridePayload(): AbTestOverridePayload? {
        // Overrides are sent only while the debug panel is enabled.
        if (!isDebugPanelEnabled()) {
            return null
        }
        // Overrides are reloaded from storage on every build whenever a context has been stored.
        applicationContext?.let { loadExperimentOverrides(it) }
        val overrides = experimentOverrides
        if (overrides.isEmpty()) {
            return null
        }
        // Only the first override entry is sent. Any others are ignored for this request.
        val (experimentKey, itemKey) = overrides.entries.firstOrNull() ?: return null
        
        // Try to get the experiment ID from cache
        val experimentId = experimentOverrideIds[experimentKey]
        if (experimentId != null) {
            Log.d(TAG, "Using cached experiment_id for '$experimentKey': $experimentId")
            return AbTestOverridePayload(
                experiment = experimentId,
                experimentName = experimentKey,
                item = itemKey
            )
        }
        
        // Fallback: try to find the ID from config assignments
        val assignment = lastExperimentAssignments.firstOrNull { 
            // The name match ignores case, and the first matching assignment wins.
            it.name.equals(experimentKey, ignoreCase = true) 
        }
        
        if (assignment != null) {
            // Extract experiment ID from raw payload
            val id = assignment.rawPayload["experiment_id"]?.toString() 
                ?: assignment.rawPayload["id"]?.toString()
                ?: assignment.rawPayload["experimentId"]?.toString()
                ?: experimentKey // Use the override key as fallback ID
            
            Log.d(TAG, "Sending experiment override: id=$id, name=${assignment.name}, group=$itemKey")
            
            return AbTestOverridePayload(
                experiment = id,
                experimentName = assignment.name,
                item = itemKey
            )
        }
        
        // Last resort: use the key as both ID and name
        Log.w(TAG, "Override set for '$experimentKey' but no ID found. Using name as ID.")
        return AbTestOverridePayload(
            experiment = experimentKey,
            experimentName = experimentKey,
            item = itemKey
        )
    }

    private fun sendDebugExperimentOverrides() {
        if (!isDebugPanelEnabled()) {
            return
        }
        val collector = debugDataCollector ?: return
        try {
            // The collector is reached by reflection. A missing method or a failing call is only
            // logged.
            val method = collector::class.java.getMethod(
                "syncExperimentOverridesFromSdk",
                Map::class.java
            )
            // A HashMap copy is passed, so the collector does not see later changes to the
            // overrides.
            method.invoke(collector, HashMap(experimentOverrides))
        } catch (error: Exception) {
            Log.w(TAG, "Failed to sync experiment overrides to debug panel", error)
        }
    }

    fun getConfigRequestPreview(
        context: Context,
        clientId: String,
        appId: String?
    ): String {
        // Building the preview has the same side effects as a real request: it updates the stored
        // context and the last-known fields, and it may fetch the advertising ID off the main
        // thread.
        val request = buildConfigRequest(context, clientId, appId)
        return getConfigRequestJsonAdapter().toJson(request)
    }

    fun setListener(userListener: OfferwallListener?) {
        listener = userListener
        // Report the current availability to the new listener right away
        val availability = hasAvailableOfferwall()
        lastKnownAvailability = availability
        listener?.onAvailabilityChanged(availability)
    }

    fun setTrackingListener(listener: OfferwallTrackingListener?) {
        trackingListener = listener
    }

    fun setEventPusher(pusher: OfferwallEventPusher?) {
        eventPusher = pusher
    }

    private fun emitEvent(
        eventType: String,
        provider: String,
        payload: Map<String, Any?> = emptyMap(),
        sessionId: Int? = null,
        includeSessionInPayload: Boolean = true,
        adSpace: String? = null
    ) {
        val normalizedProvider = normalizeTelemetryProviderName(provider)
        Log.d(TAG, "emitEvent: type=$eventType, provider=$normalizedProvider, pusherConfigured=${eventPusher != null}")
        // The normalized provider always overwrites any "provider" key the caller put in the
        // payload.
        val enrichedPayload = payload.toMutableMap().apply {
            put("provider", normalizedProvider)
            // Add ad space if provided or use current
            val effectiveAdSpace = adSpace?.takeIf { it.isNotBlank() } ?: currentAdSpace?.takeIf { it.isNotBlank() }
            if (effectiveAdSpace != null) {
                put("ad_space", effectiveAdSpace)
            }
        }
        eventManager.dispatch(
            OfferwallEventDescriptor(
                eventType,
                normalizedProvider,
                enrichedPayload,
                sessionId,
                includeSessionInPayload
            )
        )
    }
}
