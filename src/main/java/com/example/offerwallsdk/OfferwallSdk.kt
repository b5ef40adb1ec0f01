package com.example.offerwallsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.example.offerwallsdk.internal.BackendClient
import com.example.offerwallsdk.internal.ConfigRequest
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.internal.OfferwallEventManager
import com.example.offerwallsdk.internal.ResilientEventPusher
import com.example.offerwallsdk.internal.RoutingEventPusher
import com.example.offerwallsdk.internal.SupabaseAntifraudEventPusher
import com.example.offerwallsdk.internal.SupabaseEventPusher
import com.example.offerwallsdk.internal.supabaseTrackAntifraudEventEndpoint
import com.example.offerwallsdk.internal.supabaseTrackEventEndpoint
import com.example.offerwallsdk.model.OfferwallBlock
import com.example.offerwallsdk.model.OfferwallConfig
import com.example.offerwallsdk.resilience.ConfigCache
import com.example.offerwallsdk.resilience.EventQueue
import com.example.offerwallsdk.resilience.SQLiteEventQueue
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

object OfferwallSdk {

    private const val PREFS_FILE = "offerwall_sdk_prefs"
    private const val KEY_XIFA = "xifa"
    private const val KEY_SERVER_DEBUGGING = "server_debugging_status"
    private const val KEY_CUSTOM_RULES = "debug_custom_properties_rules"
    private const val KEY_CUSTOM_EXTRAS = "debug_custom_properties_extras"
    private const val KEY_EXPERIMENT_OVERRIDES = "experiment_overrides"
    private const val KEY_EXPERIMENT_OVERRIDE_IDS = "experiment_override_ids"
    private const val TEST_MODE_PROPERTY_KEY = "test_mode"
    private const val DEFAULT_SEGMENT_NAME = "Default"
    private const val NATIVE_ADS_CLASS = "com.ellavex.nativeads.NativeAdsManager"
    private const val ANTIFRAUD_CLASS = "com.ellavex.antifraud.EllavexAntifraud"
    private const val ANTIFRAUD_PARSER_CLASS = "com.ellavex.antifraud.SafetyConfigParser"

    // Reads a String field of the generated BuildConfig by reflection; empty when missing.
    private fun readLocalProperty(key: String): String {
        var value = ""
        try {
            val cls = Class.forName("com.example.offerwallsdk.BuildConfig")
            value = (cls.getField(key).get(null) as? String).orEmpty()
        } catch (_: Exception) {}
        return value
    }

    @Volatile internal var availabilityBarrierDeadlineMs: Long = 0L
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    internal val sdkScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    /**
     * The pusher provider reads eventPusher each time it is invoked, so a pusher replaced by
     * resetEventPusher is picked up without rebuilding the manager.
     */
    private val eventManager by lazy {
        OfferwallEventManager(
            metadataProvider = { buildEventMetadata() },
            onEvent = { type, provider, payload ->
                trackingListener?.onEvent(type, provider, payload)
            },
            eventPusherProvider = { eventPusher },
            scope = sdkScope
        )
    }
    @Volatile internal var currentLifecycleId = 0

    @Volatile internal var pendingShowLifecycleId = 0

    @Volatile private var lifecycleIdFromAvailability = false

    private const val AVAILABILITY_DEBOUNCE_MS = 1500L
    private const val CYCLE_MAX_WAIT_MS = 3000L

    private fun dispatchToListeners(
        placementListener: OfferwallListener?,
        block: (OfferwallListener) -> Unit
    ) {
        val global = listener
        // When the placement listener is the global one, it is called only once, not twice.
        if (placementListener == null || placementListener == global) {
            global?.let { block(it) }
        } else {
            block(placementListener)
            global?.let { block(it) }
        }
    }
    private const val PLATFORM = "android"

    @Volatile private var lastKnownSdkVersion: String? =
        "0.1.0-beta".ifBlank { null }
    private val deviceModel: String =
        android.os.Build.MODEL?.takeIf { it.isNotBlank() } ?: "unknown"
    private val osVersion: String =
        android.os.Build.VERSION.RELEASE?.takeIf { it.isNotBlank() } ?: android.os.Build.VERSION.CODENAME

    @Volatile private var lastKnownAppId: String? = null
    @Volatile private var lastKnownAppVersion: String? = null
    @Volatile private var lastKnownCountry: String? = null
    @Volatile private var lastKnownAvailability = false
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile private var eventPusher: OfferwallEventPusher? = null
    @Volatile private var eventQueue: EventQueue? = null
    @Volatile private var ellavexApiKeyOverride: String? = null
    @Volatile private var configCache: ConfigCache? = null
    private var backendClient: BackendClient? = null

    @Volatile private var applicationContext: Context? = null
    @Volatile private var advertisingId: String? = null
    private var hasAdvertisingId: Boolean? = null
    @Volatile private var isInitializingProviders = false
    @Volatile private var currentAdSpace: String? = null
    /**
     * Concurrent maps, because these properties may be read and written from the IO scope and the
     * caller's thread.
     */
    private val customProperties: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val customPropertyRules: MutableMap<String, CustomRule> = java.util.concurrent.ConcurrentHashMap<String, CustomRule>()
    private val customPropertyExtras: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap<String, String>()
    @Volatile private var customRulesLoaded = false

    private val configRequestJsonAdapter by lazy {
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(ConfigRequest::class.java)
            .indent("  ")
    }

    @Volatile private var lastResolvedSegment: String = DEFAULT_SEGMENT_NAME
    @Volatile private var lastExperimentAssignments: List<ExperimentAssignment> = emptyList()
    @Volatile private var experimentOverrides: Map<String, String> = emptyMap()
    @Volatile private var experimentOverrideIds: Map<String, String> = emptyMap()
    @Volatile private var debugDataCollector: Any? = null
    @Volatile private var debuggingStatusActive = false
    @Volatile private var debuggingStatusFromBackend: Boolean? = null
    @Volatile private var lastDebugActivityRef: WeakReference<Activity>? = null
    @Volatile private var nativeAdsInitialized = false
    @Volatile private var nativeAdsInstance: Any? = null
    @Volatile private var antifraudInstance: Any? = null
    @Volatile private var antifraudConfigured = false
    @Volatile private var cachedDeviceFingerprint: String? = null
    @Volatile private var cachedXifa: String? = null
    @Volatile private var publisherUserId: String? = null
    @Volatile private var currentUserId: String? = null
    @Volatile private var currentProviderKey: String? = null
    @Volatile private var currentPlacement: String? = null
    private var trackingListener: OfferwallTrackingListener? = null
    internal var listener: OfferwallListener? = null
    internal var initialized = false
    @Volatile internal var lastConfigSource: String? = null
    private var lastRawConfigResponse: String? = null
    @Volatile private var offerwallBlock: OfferwallBlock? = null

    internal var gdprConsent: Boolean? = null
    internal var subjectToGdpr: Boolean? = null
    internal var ccpaOptOut: Boolean? = null
    internal var tcfConsentString: String? = null
    internal var usPrivacyString: String? = null

    private val lifecycleIdCounter = java.util.concurrent.atomic.AtomicInteger(0)
    internal val providerPlan: MutableList<OfferwallConfig> = ArrayList()
    internal val providerInstances: MutableList<InternalOfferwallProvider> = ArrayList()
    internal val providerInitialized: MutableList<Boolean> = ArrayList()
    internal val providerInitializing: MutableList<Boolean> = ArrayList()
    internal val providerHasContent: MutableList<Boolean> = ArrayList()
    internal val providerAvailabilityKnown: MutableList<Boolean> = ArrayList()
    internal var currentProviderIndex = 0
    private var lastSentProviderPlan: List<Map<String, Any?>>? = null
    @Volatile private var lastProviderAvailabilitySnapshot: ProviderAvailabilitySnapshot? = null
    @Volatile private var availabilityEmitJob: Job? = null
    private val availabilityRetryStates: MutableMap<Int, AvailabilityRetryState> = ConcurrentHashMap()

    private const val AVAILABILITY_RETRY_MAX_ATTEMPTS = 5
    private const val AVAILABILITY_RETRY_INITIAL_DELAY_MS = 3000L
    private const val AVAILABILITY_RETRY_MAX_DELAY_MS = 60000L

    internal fun getDeviceFingerprintV1(context: Context): String? {
        // Only a successful result is cached. When the ANDROID_ID or package name is missing, or
        // the lookup throws, the fingerprint is recomputed on every call.
        cachedDeviceFingerprint?.let { return it }
        return runCatching {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
            val packageName = context.packageName?.takeIf { it.isNotBlank() }
            if (androidId == null || packageName == null) {
                null
            } else {
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest("$androidId:$packageName".toByteArray(Charsets.UTF_8))
                // A SHA-256 digest is 32 bytes, which gives a 64-character lowercase hex string.
                digest.joinToString("") { "%02x".format(it) }
                    .also { cachedDeviceFingerprint = it }
            }
        }.getOrNull()
    }

    internal fun buildSessionContext(config: OfferwallConfig): Map<String, Any> = mapOf(
        "user_id" to config.userId,
        "placement" to config.placement
    )

    fun setUserId(userId: String?) {
        // Surrounding whitespace is trimmed. A blank or all-whitespace ID clears the stored ID,
        // the same as null.
        val normalized = userId?.trim()?.takeIf { it.isNotEmpty() }
        publisherUserId = normalized
        // Only the first five characters of the ID are logged.
        if (normalized == null) Log.d("OfferwallSDK", "Publisher user ID cleared")
        else Log.d("OfferwallSDK", "Publisher user ID set (${normalized.take(5)}…)")
        sendDebugIdentifiers()
    }

    fun clearUserId() { setUserId(null) }

    fun getUserId(): String? = publisherUserId

    fun getPublisherUserId(): String? = publisherUserId

    fun getXifa(context: Context): String = ensureXifa(context.applicationContext)

    /**
     * Throws until some call has supplied a Context, unless a XIFA is already cached.
     */
    internal fun requireXifa(): String {
        cachedXifa?.let { return it }
        val context = applicationContext
            ?: throw IllegalStateException("XIFA not initialized. Call fetchConfig or getConfigRequestPreview with a Context first.")
        return ensureXifa(context)
    }

    private fun ensureXifa(context: Context): String {
        // Fast path without locking. Later calls return the cached XIFA, and the context passed in
        // is not recorded.
        cachedXifa?.let { return it }
        applicationContext = context
        synchronized(this) {
            // Re-checked under the lock so that two threads racing past the unlocked check don't
            // both generate and persist different XIFAs.
            cachedXifa?.let { return it }
            applicationContext = context
            val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_XIFA, null)?.takeIf { it.isNotBlank() }
            if (existing != null) {
                cachedXifa = existing
                // Experiment overrides are loaded once a XIFA exists, and only if none are loaded
                // yet.
                if (experimentOverrides.isEmpty()) {
                    loadExperimentOverrides(context)
                }
                return existing
            }
            val created = UUID.randomUUID().toString()
            // commit() writes synchronously and returns false if the write fails. apply() then
            // schedules the same value without reporting a result, so the in-memory XIFA is used
            // even if it never reaches disk.
            val persisted = prefs.edit().putString(KEY_XIFA, created).commit()
            if (!persisted) {
                android.util.Log.w("OfferwallSDK", "Failed to persist XIFA, retrying with apply()")
                prefs.edit().putString(KEY_XIFA, created).apply()
            }
            cachedXifa = created
            Log.d("OfferwallSDK", "Generated new XIFA")
            if (experimentOverrides.isEmpty()) {
                loadExperimentOverrides(context)
            }
            return created
        }
    }

    private fun normalizeConfigIdentifiers(
        context: Context,
        request: OfferwallConfig
    ): OfferwallConfig {
        val appContext = context.applicationContext
        applicationContext = appContext
        if (lastKnownAppId.isNullOrBlank()) {
            // Only the first non-blank package name is kept. Later contexts do not replace it.
            lastKnownAppId = context.packageName.takeIf { it.isNotBlank() }
        }
        val resolvedPublisherUserId = request.publisherUserId?.takeIf { it.isNotBlank() }
            ?: publisherUserId
        // A non-blank publisher ID in the request replaces the stored one. When the request has
        // none, the stored ID is kept.
        resolvedPublisherUserId?.let { publisherUserId = it }
        val resolvedXifa = request.xifa.takeIf { it.isNotBlank() }
            ?: ensureXifa(appContext)
        // A XIFA supplied in the request becomes the cached value that later requireXifa() calls
        // return.
        cachedXifa = resolvedXifa
        // userId falls back from the request's userId, to the publisher user ID, to the XIFA. The
        // XIFA is always non-blank, so the returned userId is never blank.
        return request.copy(
            userId = request.userId.takeIf { it.isNotBlank() } ?: resolvedPublisherUserId ?: resolvedXifa,
            xifa = resolvedXifa,
            publisherUserId = resolvedPublisherUserId
        )
    }

    private fun resetEventPusher(requiredApiKey: String) {
        // Does nothing until a context has been recorded by ensureXifa or
        // normalizeConfigIdentifiers.
        val appContext = applicationContext ?: return
        val pusher = SupabaseEventPusher(
            scope = sdkScope,
            endpoint = supabaseTrackEventEndpoint,
            apiKey = requiredApiKey
        )
        val antifraudPusher = SupabaseAntifraudEventPusher(
            endpoint = supabaseTrackAntifraudEventEndpoint,
            apiKey = requiredApiKey
        )
        val routingPusher = RoutingEventPusher(
            adPusher = pusher,
            antifraudPusher = antifraudPusher
        )
        // The queue is created once and reused across pusher resets, so events queued before a
        // reset remain with the new pusher.
        val queue = eventQueue ?: SQLiteEventQueue(appContext).also { eventQueue = it }
        eventPusher = ResilientEventPusher(
            context = appContext,
            scope = sdkScope,
            delegate = routingPusher,
            queue = queue
        )
    }

    fun getLastConfigSource(): String? = lastConfigSource

    /**
     * The antifraud module is optional. Its presence is detected by loading its class by name.
     */
    private fun isAntifraudAvailable(): Boolean {
        return runCatching {
            Class.forName(ANTIFRAUD_CLASS)
        }.isSuccess
    }

    private fun initializeAntifraudIfNeeded(context: Context) {
        // At most one instance is kept. A failed initialize leaves it null, so the next call tries
        // again.
        if (antifraudInstance != null) return
        if (!isAntifraudAvailable()) return
        runCatching {
            val cls = Class.forName(ANTIFRAUD_CLASS)
            antifraudInstance = cls.getMethod("initialize", Context::class.java)
                .invoke(null, context.applicationContext)
        }.onFailure {
            Log.w("OfferwallSDK", "Failed to initialize antifraud module", it)
            antifraudInstance = null
        }
    }

}
