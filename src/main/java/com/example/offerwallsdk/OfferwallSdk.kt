/*
 * Acts as the process-wide entry point of an offerwall SDK: it builds and sends the backend config
 * request, keeps an ordered plan of ad providers, initializes each provider through a registered
 * adapter, tracks which providers have content, and shows one on request. Per-provider state lives
 * in parallel lists indexed by plan position, which setProviderPlan rebuilds together, and show is
 * refused until a provider is initialized, has content and a lifecycle has started. Every
 * telemetry event goes through emitEvent to a lazily built event manager, which adds identifiers
 * kept in volatile fields such as the XIFA, app id, country and lifecycle id. Custom properties,
 * experiment overrides and a server debugging flag are persisted in one SharedPreferences file.
 * The debug panel, antifraud and native ads modules are optional and reached only by reflection,
 * so when one is absent its features are skipped after a log line.
 */
package com.example.offerwallsdk

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.example.offerwall.adapter.api.TestModeConfigurable
import com.example.offerwall.core.LegacyProviderAdapter
import com.example.offerwall.core.ProviderRegistry
import com.example.offerwallsdk.internal.ConfigRequest
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.internal.OfferwallEventDescriptor
import com.example.offerwallsdk.internal.OfferwallEventManager
import com.example.offerwallsdk.internal.OfferwallEventMetadata
import com.example.offerwallsdk.internal.PrivacyResolver
import com.example.offerwallsdk.internal.ResilientBackendClient
import com.example.offerwallsdk.internal.ResilientEventPusher
import com.example.offerwallsdk.internal.RoutingEventPusher
import com.example.offerwallsdk.internal.SupabaseAntifraudEventPusher
import com.example.offerwallsdk.internal.SupabaseEnvironment
import com.example.offerwallsdk.internal.SupabaseEventPusher
import com.example.offerwallsdk.internal.environment as backendEnvironment
import com.example.offerwallsdk.internal.supabaseBaseUrl
import com.example.offerwallsdk.internal.supabaseTrackAntifraudEventEndpoint
import com.example.offerwallsdk.internal.supabaseTrackEventEndpoint
import com.example.offerwallsdk.model.OfferwallBlock
import com.example.offerwallsdk.model.OfferwallConfig
import com.example.offerwallsdk.resilience.ConfigCache
import com.example.offerwallsdk.resilience.EventQueue
import com.example.offerwallsdk.resilience.SQLiteEventQueue
import com.example.offerwallsdk.resilience.SharedPreferencesConfigCache
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.ref.WeakReference
import java.net.URI
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object OfferwallSdk {

    private const val TAG = "OfferwallSDK"
    /**
     * PREFS_FILE and PREFS_NAME name the same file, and several methods below also spell that name
     * out as a literal, so the XIFA, overrides, rules, extras and the server debugging flag all
     * live in one SharedPreferences file.
     */
    private const val PREFS_FILE = "offerwall_sdk_prefs"
    private const val PREFS_NAME = "offerwall_sdk_prefs"
    private const val KEY_XIFA = "xifa"
    private const val KEY_SERVER_DEBUGGING = "server_debugging_status"
    private const val KEY_CUSTOM_RULES = "debug_custom_properties_rules"
    private const val KEY_CUSTOM_EXTRAS = "debug_custom_properties_extras"
    private const val KEY_EXPERIMENT_OVERRIDES = "experiment_overrides"
    private const val KEY_EXPERIMENT_OVERRIDE_IDS = "experiment_override_ids"
    private const val TEST_MODE_PROPERTY_KEY = "test_mode"
    private const val DEFAULT_SEGMENT_NAME = "Default"
    /**
     * Class names of optional modules, looked up by reflection; when a lookup fails, the related
     * feature stays off rather than failing the host app.
     */
    private const val NATIVE_ADS_CLASS = "com.ellavex.nativeads.NativeAdsManager"
    private const val ANTIFRAUD_CLASS = "com.ellavex.antifraud.EllavexAntifraud"
    private const val ANTIFRAUD_PARSER_CLASS = "com.ellavex.antifraud.SafetyConfigParser"

    // Reads a String field of the generated BuildConfig by reflection; empty when missing.
    private fun readLocalProperty(key: String): String {
        var value = ""
        try {
            val cls = Class.forName("com.example.offerwallsdk.BuildConfig")
            // The safe cast together with orEmpty turns a null or non-String field value into the
            // empty default, and the catch does the same for a missing class or field.
            value = (cls.getField(key).get(null) as? String).orEmpty()
        } catch (_: Exception) {}
        return value
    }

    /**
     * Epoch milliseconds until which scheduleAvailabilitySnapshot holds back an emission. Zero
     * means there is no barrier, and scheduleAvailabilitySnapshot then does not schedule at all;
     * setProviderPlan resets it to zero.
     */
    @Volatile internal var availabilityBarrierDeadlineMs: Long = 0L
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope, so config
     * fetches, retries and event work launched later still run; work starts on the IO dispatcher.
     */
    internal val sdkScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    /**
     * Created on the first emitEvent. Its lambdas read the fields each time they run, so event
     * metadata, the tracking listener and the event pusher reflect their values at dispatch rather
     * than at creation.
     */
    private val eventManager by lazy {
        OfferwallEventManager(
            metadataProvider = { buildEventMetadata() },
            trackingCallback = { type, provider, payload ->
                trackingListener?.onEvent(type, provider, payload)
            },
            eventPusherProvider = { eventPusher },
            scope = sdkScope
        )
    }
    /**
     * Id of the active show lifecycle, zero when none; startNewLifecycle assigns it and
     * endLifecycle resets it.
     */
    @Volatile internal var currentLifecycleId = 0

    /**
     * Copied from currentLifecycleId each time show or showWithProviderOverride hands off to a
     * provider.
     */
    @Volatile internal var pendingShowLifecycleId = 0

    /**
     * Gate for show and for attaching lifecycleId to event metadata. It becomes true when an
     * availability snapshot is emitted or a lifecycle starts, and false when
     * refreshAvailableProviders finds nothing usable, when endLifecycle runs, or when every
     * provider failed initialization.
     */
    @Volatile private var lifecycleIdFromAvailability = false

    private const val AVAILABILITY_DEBOUNCE_MS = 1500L
    private const val CYCLE_MAX_WAIT_MS = 3000L

    /**
     * Runs block on the placement listener and then on the global one, but skips the placement
     * listener when it is null or equal to the global listener, so no listener is called twice;
     * with both null nothing runs.
     */
    private fun dispatchToListeners(
        placementListener: OfferwallListener?,
        block: (OfferwallListener) -> Unit
    ) {
        val global = listener
        if (placementListener == null || placementListener == global) {
            global?.let { block(it) }
        } else {
            block(placementListener)
            global?.let { block(it) }
        }
    }
    private const val PLATFORM = "android"

    /**
     * ifBlank maps a blank literal to null; buildConfigRequest overwrites this with the same
     * literal on every request.
     */
    @Volatile private var lastKnownSdkVersion: String? =
        "0.1.0-beta".ifBlank { null }
    /**
     * Read once when the object is initialized; a missing or blank model becomes "unknown", and a
     * blank release string falls back to the build codename.
     */
    private val deviceModel: String =
        android.os.Build.MODEL?.takeIf { it.isNotBlank() } ?: "unknown"
    private val osVersion: String =
        android.os.Build.VERSION.RELEASE?.takeIf { it.isNotBlank() } ?: android.os.Build.VERSION.CODENAME

    @Volatile private var lastKnownAppId: String? = null
    @Volatile private var lastKnownAppVersion: String? = null
    @Volatile private var lastKnownCountry: String? = null
    /**
     * Last overall availability reported to the global listener; notifyAvailabilityChangedIfNeeded
     * compares against it so onAvailabilityChanged fires only on transitions.
     */
    @Volatile private var lastKnownAvailability = false
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Replaced by resetEventPusher or setEventPusher. The event manager fetches it through a
     * lambda on each dispatch, so a replacement applies to events dispatched after it.
     */
    @Volatile private var eventPusher: OfferwallEventPusher? = null
    @Volatile private var eventQueue: EventQueue? = null
    @Volatile private var ellavexApiKeyOverride: String? = null
    @Volatile private var configCache: ConfigCache? = null

    @Volatile private var applicationContext: Context? = null
    @Volatile private var advertisingId: String? = null
    /**
     * Tri-state: null means unknown, true or false records the last known answer; it reaches the
     * debug panel as a nullable Boolean.
     */
    private var hasAdvertisingId: Boolean? = null
    /**
     * True from the start of initAllFromPlan until two seconds after the last provider reports;
     * scheduleAvailabilitySnapshot ignores requests while it is set.
     */
    @Volatile private var isInitializingProviders = false
    @Volatile private var currentAdSpace: String? = null
    /**
     * Concurrent maps, since isTestModeEnabled reads customProperties while event metadata is
     * built on coroutines while host calls write them. Such maps reject null keys and values, and
     * the sanitizers below return null for anything that should not be stored, which callers skip.
     */
    private val customProperties: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val customPropertyRules: MutableMap<String, CustomRule> = java.util.concurrent.ConcurrentHashMap<String, CustomRule>()
    private val customPropertyExtras: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * Set once loadCustomPropertyRulesIfNeeded has read the prefs with a context; later edits
     * change the maps directly and persist them, so the prefs are not read again.
     */
    @Volatile private var customRulesLoaded = false

    /**
     * Moshi adapter built with the reflective Kotlin factory; indent makes getConfigRequestPreview
     * return JSON pretty-printed with two spaces per level.
     */
    private val configRequestJsonAdapter by lazy {
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(ConfigRequest::class.java)
            .indent("  ")
    }

    @Volatile private var lastResolvedSegment: String = DEFAULT_SEGMENT_NAME
    @Volatile private var lastExperimentAssignments: List<ExperimentAssignment> = emptyList()
    /**
     * Experiment name to forced group. Each change assigns a new immutable map instead of
     * mutating, so a reader holding the old reference sees a consistent map; experimentOverrideIds
     * maps the same names to experiment ids.
     */
    @Volatile private var experimentOverrides: Map<String, String> = emptyMap()
    @Volatile private var experimentOverrideIds: Map<String, String> = emptyMap()
    /**
     * Collector object created by initializeDebugPanel; every sendDebug method returns early while
     * it is null.
     */
    @Volatile private var debugDataCollector: Any? = null
    /**
     * debuggingStatusActive is the app's own switch and debuggingStatusFromBackend the server
     * value, null until read from prefs or set by the backend; isDebuggingEnabled is true when
     * either is true.
     */
    @Volatile private var debuggingStatusActive = false
    @Volatile private var debuggingStatusFromBackend: Boolean? = null
    /**
     * Weak so a remembered activity can still be garbage collected after it is destroyed.
     */
    @Volatile private var lastDebugActivityRef: WeakReference<Activity>? = null
    @Volatile private var nativeAdsInitialized = false
    @Volatile private var nativeAdsInstance: Any? = null
    @Volatile private var antifraudInstance: Any? = null
    @Volatile private var antifraudConfigured = false
    /**
     * Filled by getDeviceFingerprintV1 on its first successful computation.
     */
    @Volatile private var cachedDeviceFingerprint: String? = null
    @Volatile private var cachedXifa: String? = null
    /**
     * Publisher-supplied user id, trimmed; normalizeConfigIdentifiers and buildConfigRequest read
     * it, and antifraud prefers it over the XIFA.
     */
    @Volatile internal var publisherUserId: String? = null
    @Volatile private var currentUserId: String? = null
    @Volatile private var currentProviderKey: String? = null
    @Volatile private var currentPlacement: String? = null
    /**
     * Receives each dispatched event through the event manager's tracking callback.
     */
    private var trackingListener: OfferwallTrackingListener? = null
    internal var listener: OfferwallListener? = null
    /**
     * Mirrors the initialization of the current provider; show refuses to run while it is false.
     */
    internal var initialized = false
    @Volatile internal var lastConfigSource: String? = null
    /**
     * Raw backend config JSON, read by tryConfigureAntifraudFromLastRawConfig to configure the
     * antifraud module.
     */
    private var lastRawConfigResponse: String? = null
    @Volatile private var offerwallBlock: OfferwallBlock? = null

    /**
     * Host-set privacy signals. buildConfigRequest sends an unset Boolean as false and drops blank
     * strings, and mergePrivacy layers them over a provider config.
     */
    internal var gdprConsent: Boolean? = null
    internal var subjectToGdpr: Boolean? = null
    internal var ccpaOptOut: Boolean? = null
    internal var tcfConsentString: String? = null
    internal var usPrivacyString: String? = null

    /**
     * Source of lifecycle ids; allocateNextLifecycleId advances it with compare-and-set.
     */
    private val lifecycleIdCounter = java.util.concurrent.atomic.AtomicInteger(0)
    /**
     * Parallel lists indexed by position in providerPlan. setProviderPlan clears and refills all
     * of them to the plan's length, and every index-based read below relies on that alignment.
     */
    internal val providerPlan: MutableList<OfferwallConfig> = ArrayList()
    internal val providerInstances: MutableList<InternalOfferwallProvider?> = ArrayList()
    internal val providerInitialized: MutableList<Boolean> = ArrayList()
    internal val providerInitializing: MutableList<Boolean> = ArrayList()
    internal val providerHasContent: MutableList<Boolean> = ArrayList()
    internal val providerAvailabilityKnown: MutableList<Boolean> = ArrayList()
    /**
     * Index into providerPlan of the provider used by show without an ad space, close, onResume
     * and onPause.
     */
    internal var currentProviderIndex = 0
    /**
     * Last plan payload sent to the debug panel; sendDebugProviderPlan skips identical payloads.
     */
    private var lastSentProviderPlan: List<Map<String, Any?>>? = null
    /**
     * Set by refreshAvailableProviders and cleared by setProviderPlan and endLifecycle;
     * updateProviderAvailability forces a refresh while it is null.
     */
    @Volatile private var lastProviderAvailabilitySnapshot: ProviderAvailabilitySnapshot? = null
    /**
     * Pending debounced snapshot emission; each new schedule cancels it first.
     */
    @Volatile private var availabilityEmitJob: Job? = null
    /**
     * Retry state per provider index; setProviderPlan cancels and clears all entries because the
     * indices then refer to different providers.
     */
    private val availabilityRetryStates: MutableMap<Int, AvailabilityRetryState> = ConcurrentHashMap()

    /**
     * Backoff settings consumed by computeAvailabilityRetryDelay.
     */
    private const val AVAILABILITY_RETRY_MAX_ATTEMPTS = 5
    private const val AVAILABILITY_RETRY_INITIAL_DELAY_MS = 3000L
    private const val AVAILABILITY_RETRY_MAX_DELAY_MS = 60000L

    /**
     * Returns a per-app device fingerprint: the lowercase hex SHA-256 of "androidId:packageName",
     * 64 characters long, cached after the first success. When either part is missing or blank, or
     * anything throws, it returns null without caching, so a later call tries again.
     */
    internal fun getDeviceFingerprintV1(context: Context): String? {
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
                // "%02x" prints each byte as two lowercase hex digits, treating negative bytes as
                // unsigned, so 32 digest bytes give 64 characters.
                digest.joinToString("") { "%02x".format(it) }
                    .also { cachedDeviceFingerprint = it }
            }
        }.getOrNull()
    }

    /**
     * Minimal session context with only the config's user id and placement.
     */
    internal fun buildSessionContext(config: OfferwallConfig): Map<String, Any> = mapOf(
        "user_id" to config.userId,
        "placement" to config.placement
    )

    /**
     * Trims the id and treats an empty result as clearing it; only the first five characters reach
     * the log. The stored value is pushed to the debug panel and used by later config requests.
     */
    fun setUserId(userId: String?) {
        val normalized = userId?.trim()?.takeIf { it.isNotEmpty() }
        publisherUserId = normalized
        if (normalized == null) Log.d("OfferwallSDK", "Publisher user ID cleared")
        else Log.d("OfferwallSDK", "Publisher user ID set (${normalized.take(5)}…)")
        sendDebugIdentifiers()
    }

    fun clearUserId() { setUserId(null) }

    fun getUserId(): String? = publisherUserId

    fun getPublisherUserId(): String? = publisherUserId

    /**
     * Uses the application context so the stored reference does not keep an activity alive.
     */
    fun getXifa(context: Context): String = ensureXifa(context.applicationContext)

    /**
     * Throws IllegalStateException when there is neither a cached XIFA nor an application context;
     * buildEventMetadata catches this and sends a null xifa.
     */
    internal fun requireXifa(): String {
        cachedXifa?.let { return it }
        val context = applicationContext
            ?: throw IllegalStateException("XIFA not initialized. Call fetchConfig or getConfigRequestPreview with a Context first.")
        return ensureXifa(context)
    }

    /**
     * Returns the install-scoped XIFA, a random UUID created on first use and kept in prefs. The
     * volatile cache is the fast path, and the synchronized block checks it again so that
     * concurrent first calls create at most one UUID. The context is recorded before and inside
     * the lock so later calls without a context can reach prefs.
     */
    private fun ensureXifa(context: Context): String {
        cachedXifa?.let { return it }
        applicationContext = context
        synchronized(this) {
            cachedXifa?.let { return it }
            applicationContext = context
            val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_XIFA, null)?.takeIf { it.isNotBlank() }
            if (existing != null) {
                cachedXifa = existing
                sendDebugIdentifiers()
                // Overrides are loaded here only while none are held in memory;
                // loadExperimentOverrides itself does nothing unless debugging is enabled.
                if (experimentOverrides.isEmpty()) {
                    loadExperimentOverrides(context)
                }
                return existing
            }
            val created = UUID.randomUUID().toString()
            // commit writes synchronously and returns whether it succeeded; on failure apply
            // queues an asynchronous write whose result is not observed. The UUID is cached either
            // way, so this process keeps one value.
            val persisted = prefs.edit().putString(KEY_XIFA, created).commit()
            if (!persisted) {
                android.util.Log.w("OfferwallSDK", "Failed to persist XIFA, retrying with apply()")
                prefs.edit().putString(KEY_XIFA, created).apply()
            }
            cachedXifa = created
            sendDebugIdentifiers()
            Log.d("OfferwallSDK", "Generated new XIFA")
            if (experimentOverrides.isEmpty()) {
                loadExperimentOverrides(context)
            }
            return created
        }
    }

    /**
     * Fills missing identifiers in a provider config. userId falls back to the publisher user id
     * and then to the XIFA: a config with blank userId and no publisher id gets the XIFA as
     * userId. A non-blank publisher id on the request also becomes the SDK-wide publisherUserId,
     * and lastKnownAppId is filled from the package name only while it is blank.
     */
    private fun normalizeConfigIdentifiers(
        context: Context,
        request: OfferwallConfig
    ): OfferwallConfig {
        val appContext = context.applicationContext
        applicationContext = appContext
        if (lastKnownAppId.isNullOrBlank()) {
            lastKnownAppId = context.packageName.takeIf { it.isNotBlank() }
        }
        val resolvedPublisherUserId = request.publisherUserId?.takeIf { it.isNotBlank() }
            ?: publisherUserId
        resolvedPublisherUserId?.let { publisherUserId = it }
        val resolvedXifa = request.xifa.takeIf { it.isNotBlank() }
            ?: ensureXifa(appContext)
        cachedXifa = resolvedXifa
        return request.copy(
            userId = request.userId.takeIf { it.isNotBlank() } ?: resolvedPublisherUserId ?: resolvedXifa,
            xifa = resolvedXifa,
            publisherUserId = resolvedPublisherUserId
        )
    }

    /**
     * Builds the event pipeline for an API key: a Supabase pusher for regular events and one for
     * antifraud events, combined by RoutingEventPusher and wrapped in ResilientEventPusher with a
     * SQLite-backed queue. It does nothing before an application context is known, which is why
     * fetchConfig records the context before calling it.
     */
    private fun resetEventPusher(requiredApiKey: String) {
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
            defaultPusher = pusher,
            antifraudPusher = antifraudPusher
        )
        // The queue instance is reused across resets, so events queued under an earlier key stay
        // in the same queue.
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
     * Availability is probed by loading the module's class name; nothing is initialized here.
     */
    private fun isAntifraudAvailable(): Boolean {
        return runCatching {
            Class.forName(ANTIFRAUD_CLASS)
        }.isSuccess
    }

    /**
     * Calls the module's static initialize(Context) once and keeps the returned instance. A
     * failure leaves the instance null, so the next call tries again.
     */
    private fun initializeAntifraudIfNeeded(context: Context) {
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


    /**
     * Stores the trimmed key and rebuilds the event pusher when the key is not blank. A blank key
     * still replaces any earlier key, so a following fetchConfig without a key reports that a key
     * is required.
     */
    fun setEllavexApiKey(apiKey: String) {
        ellavexApiKeyOverride = apiKey.trim()
        if (ellavexApiKeyOverride.isNullOrBlank()) {
            Log.w(TAG, "setEllavexApiKey() called with blank key")
        } else {
            resetEventPusher(ellavexApiKeyOverride!!)
        }
        Log.i(TAG, "Ellavex API Key set via setEllavexApiKey()")
    }

    /**
     * Changes the backend environment at runtime.
     */
    fun setEnvironment(environment: SupabaseEnvironment) {
        // Assigns the environment property shared from the internal package. Event pushers already
        // built keep the endpoint strings they were given until resetEventPusher runs again.
        backendEnvironment = environment
        Log.i(TAG, "Backend environment changed to ${environment.name}")
    }

    /** Return the currently selected backend environment. */
    fun getEnvironment(): SupabaseEnvironment = backendEnvironment

    /**
     * Runs block inline when already on the main thread, keeping its order relative to surrounding
     * main-thread code; otherwise posts it to the main looper.
     */
    internal fun postToMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Feeds the last raw config to the antifraud module: the parser object's extractFromAppConfig
     * turns the JSON into a settings object, which is passed to configure on the instance.
     * antifraudConfigured ends true only when every step succeeds and is reset to false when no
     * instance or raw config exists, so evaluateAntifraudDecision then returns null.
     */
    internal fun tryConfigureAntifraudFromLastRawConfig(context: Context) {
        initializeAntifraudIfNeeded(context)
        val instance = antifraudInstance ?: run {
            antifraudConfigured = false
            return
        }

        val rawConfig = getLastRawConfigResponse()?.takeIf { it.isNotBlank() } ?: run {
            antifraudConfigured = false
            return
        }

        val error = runCatching {
            val parserClass = Class.forName("com.ellavex.antifraud.SafetyConfigParser")
            val parserInstance = parserClass.getDeclaredField("INSTANCE").get(null)
            val extractMethod = parserClass.getMethod("extractFromAppConfig", JSONObject::class.java)
            val settings = extractMethod.invoke(parserInstance, JSONObject(rawConfig))
            val antifraudClass = Class.forName("com.ellavex.antifraud.EllavexAntifraud")
            // configure is looked up by the runtime class of the settings object; a null settings
            // value throws inside runCatching and counts as a failure.
            antifraudClass.getMethod("configure", settings!!.javaClass).invoke(instance, settings)
        }.exceptionOrNull()

        if (error != null) {
            Log.w(TAG, "Failed to configure antifraud from raw config", error)
        }
        antifraudConfigured = error == null
    }

    /**
     * Asks the antifraud module for a show decision on the trimmed ad space and parses the JSON
     * reply. It returns null when the module is not configured or missing, when the reply is
     * blank, or when anything throws; show treats null as a decision that lets the offerwall
     * through.
     */
    private fun evaluateAntifraudDecision(adSpace: String?): JSONObject? {
        if (!antifraudConfigured) return null
        val instance = antifraudInstance ?: return null
        if (!isAntifraudAvailable()) return null

        // A null or blank ad space is passed to the module as the empty string.
        val boundedAdSpace = adSpace?.trim()?.takeIf { it.isNotBlank() } ?: ""

        return runCatching {
            val cls = Class.forName("com.ellavex.antifraud.EllavexAntifraud")
            // set user/install ids if the SDK supports it; otherwise silently ignore
            runCatching {
                // The publisher user id wins over the XIFA as the antifraud user id; without an
                // application context neither the user id nor the install id is set.
                val setUserIdMethod = cls.getMethod("setUserId", String::class.java)
                val userId = getPublisherUserId()?.takeIf { it.isNotBlank() }
                if (userId != null) setUserIdMethod.invoke(instance, userId) else applicationContext?.let { setUserIdMethod.invoke(instance, getXifa(it)) }
            }
            runCatching {
                val setInstallIdMethod = cls.getMethod("setInstallId", String::class.java)
                applicationContext?.let { setInstallIdMethod.invoke(instance, getXifa(it)) }
            }
            val decisionJson = cls.getMethod("evaluateShowDecision", String::class.java).invoke(instance, boundedAdSpace) as? String
            decisionJson?.takeIf { it.isNotBlank() }?.let(::JSONObject)
        }.getOrNull()
    }

    /**
     * Recursively converts org.json values to Kotlin values: JSONObject.NULL becomes null, objects
     * become maps, arrays become lists, and other values pass through unchanged.
     */
    private fun jsonToAny(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> (0 until value.length()).map { jsonToAny(value.opt(it)) }
        else -> value
    }

    /**
     * Each key of the object maps to its converted value; nested objects become nested maps.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> jsonToAny(json.opt(key)) }

    /**
     * Identifiers attached to an event when the event manager dispatches it. lifecycleId is
     * included only while lifecycleIdFromAvailability is set and the id is non-zero; xifa falls
     * back to requireXifa, whose failure before any context yields null.
     */
    private fun buildEventMetadata(): OfferwallEventMetadata = OfferwallEventMetadata(
        xifa = cachedXifa ?: runCatching { requireXifa() }.getOrNull(),
        appId = lastKnownAppId,
        platform = "android",
        country = lastKnownCountry,
        appVersion = lastKnownAppVersion,
        sdkVersion = lastKnownSdkVersion,
        deviceModel = deviceModel,
        osVersion = osVersion,
        currentPlacement = currentPlacement,
        currentUserId = currentUserId,
        isTestMode = isTestModeEnabled(),
        lifecycleId = if (lifecycleIdFromAvailability) currentLifecycleId.takeIf { it != 0 } else null,
    )

    /** Stores the raw config response (JSON) exactly as delivered by the backend. */
    internal fun setLastRawConfigResponse(raw: String?) {
        lastRawConfigResponse = raw
    }

    /** Returns the last raw config response that was received from the backend, if any. */
    @JvmStatic
    fun getLastRawConfigResponse(): String? = lastRawConfigResponse

    internal fun recordDebugConfigRequest(json: String) {
        sendDebugConfigRequest(json)
    }

    internal fun recordDebugConfigResponse(json: String) {
        sendDebugConfigResponse(json)
    }

    /** Stores the resolved backend segment for UI presentation. */
    internal fun setLastResolvedSegment(segment: String?) {
        // A null or blank segment is stored as "Default", the same value as DEFAULT_SEGMENT_NAME.
        val sanitized = segment?.trim()?.takeIf { it.isNotEmpty() } ?: "Default"
        lastResolvedSegment = sanitized
        Log.d(TAG, "Resolved backend segment: $sanitized")
        if (isDebugPanelEnabled()) {
            sendDebugEvent("segment_updated", "SDK", mapOf("segment" to sanitized))
        }
    }

    /** Returns the most recent segment persisted for UI usage, if any. */
    fun getLastSegmentName(): String? = lastResolvedSegment

    /** Persists raw experiment payloads and normalizes them for downstream consumers. */
    internal fun setLastExperimentAssignments(rawExperiments: List<Map<String, Any?>>) {
        // Normalizes each payload on its own, so a malformed entry is logged and dropped without
        // affecting the rest: three payloads whose second is empty give two assignments. When none
        // survive, the cache is cleared instead of keeping older assignments.
        if (rawExperiments.isEmpty()) {
            clearLastExperimentAssignments()
            Log.d(TAG, "No experiment assignments present in backend response")
            return
        }

        // The index passed along lets an unnamed experiment be named after its position in the
        // backend list.
        val normalized = rawExperiments.mapIndexedNotNull { index, payload ->
            runCatching { normalizeExperimentAssignment(index, payload) }
                .onFailure { error ->
                    Log.w(TAG, "Ignoring experiment payload at index $index: ${error.message}")
                }
                .getOrNull()
        }

        if (normalized.isEmpty()) {
            clearLastExperimentAssignments()
            Log.w(TAG, "Experiment payloads were present but none could be normalized")
            return
        }

        lastExperimentAssignments = normalized
        val activeCount = normalized.count { it.isActive }
        Log.d(TAG, "Resolved ${normalized.size} experiment assignment(s); active=$activeCount")
        sendDebugExperiments()
    }

    /** Clears cached experiment assignments extracted from backend responses. */
    internal fun clearLastExperimentAssignments() {
        if (lastExperimentAssignments.isNotEmpty()) {
            Log.d(TAG, "Clearing ${lastExperimentAssignments.size} cached experiment assignment(s)")
        }
        lastExperimentAssignments = emptyList()
    }

    /** Returns the most recent experiment assignments extracted from backend responses. */
    fun getLastExperimentAssignments(): List<ExperimentAssignment> = lastExperimentAssignments

    /** Indicates whether at least one active experiment assignment is known in the current process. */
    fun hasActiveExperiments(): Boolean = lastExperimentAssignments.any { it.isActive }

    /** Returns all experiment overrides set by the user. */
    fun getExperimentOverrides(): Map<String, String> = experimentOverrides.toMap()

    /** Sets a permanent variant override for a specific experiment. */
    fun setExperimentOverride(experimentName: String, group: String?) {
        // Only acts while debugging is enabled and a context is known. A non-blank group adds or
        // replaces the override and, when the experiment is among the last assignments by
        // case-insensitive name, stores its id from experiment_id, id or experimentId, falling
        // back to the name. A null or blank group removes both entries.
        if (!isDebugPanelEnabled()) return
        val context = applicationContext ?: return

        if (!group.isNullOrBlank()) {
            experimentOverrides = experimentOverrides + (experimentName to group)

            // Extract experiment_id from the raw payload.
            val assignment = lastExperimentAssignments.firstOrNull {
                it.name.equals(experimentName, ignoreCase = true)
            }
            if (assignment != null) {
                val experimentId = assignment.rawPayload["experiment_id"]?.toString()
                    ?: assignment.rawPayload["id"]?.toString()
                    ?: assignment.rawPayload["experimentId"]?.toString()
                    ?: experimentName
                experimentOverrideIds = experimentOverrideIds + (experimentName to experimentId)
                Log.d(TAG, "Stored experiment_id for '$experimentName': $experimentId")
            } else {
                Log.w(TAG, "Could not find experiment '$experimentName' in lastExperimentAssignments to extract ID")
            }
        } else {
            experimentOverrides = experimentOverrides - experimentName
            experimentOverrideIds = experimentOverrideIds - experimentName
        }

        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Persist overrides using a simple JSON-like format.
        val overridesStr = experimentOverrides.entries.joinToString(",") { "\"${it.key}\":\"${it.value}\"" }
        // loadExperimentOverrides reads this back by stripping the braces and splitting on commas
        // and colons. An empty map stores null, which SharedPreferences treats as removing the
        // key.
        sharedPreferences.edit().putString(KEY_EXPERIMENT_OVERRIDES, if (overridesStr.isEmpty()) null else "{$overridesStr}").apply()

        val idsStr = experimentOverrideIds.entries.joinToString(",") { "\"${it.key}\":\"${it.value}\"" }
        sharedPreferences.edit().putString(KEY_EXPERIMENT_OVERRIDE_IDS, if (idsStr.isNotEmpty()) "{$idsStr}" else null).apply()

        Log.d(TAG, "Experiment override updated: $experimentName -> ${group ?: "cleared"}")
        sendDebugExperimentOverrides()
        sendDebugEvent("experiment_override_changed", "SDK", mapOf("experiment" to experimentName, "group" to (group ?: "cleared")))
    }

    /** Clears all experiment overrides. */
    fun clearExperimentOverrides() {
        // Clears both maps and their prefs keys; unlike setExperimentOverride it sends nothing to
        // the debug panel.
        if (!isDebugPanelEnabled()) return
        val context = applicationContext ?: return
        experimentOverrides = emptyMap()
        experimentOverrideIds = emptyMap()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_EXPERIMENT_OVERRIDES).apply()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_EXPERIMENT_OVERRIDE_IDS).apply()
        Log.d(TAG, "All experiment overrides cleared")
    }

    /** Sets a custom property tracked by the SDK. A value that sanitizes to null removes the property. */
    fun setCustomProperty(key: String, value: Any?) {
        // Sets one property after trimming the key. A value that sanitizes to null removes the
        // key, and an update to test_mode also switches debugging and pushes the flag to
        // providers: "true", "1" or "yes" in any case enable debugging, and other values disable
        // it unless the server flag is true.
        val normalizedKey = sanitizeCustomPropertyKey(key)
        if (normalizedKey == null) {
            Log.w("OfferwallSDK", "Ignoring custom property with blank key")
            return
        }
        val normalizedValue = sanitizeCustomPropertyValue(value)
        if (normalizedValue == null) {
            if (customProperties.remove(normalizedKey) != null) {
                Log.d("OfferwallSDK", "Removed custom property '$normalizedKey'")
                if (normalizedKey == "test_mode") {
                    setDebuggingEnabled(false) // Server always wins: won't disable if server said true
                    propagateTestModeFlag()
                }
                sendDebugCustomProperties()
            }
        } else {
            customProperties[normalizedKey] = normalizedValue
            Log.d("OfferwallSDK", "Set custom property '$normalizedKey'")
            if (normalizedKey == "test_mode") {
                val testValue = normalizedValue.lowercase(Locale.US)
                val isTrue = testValue == "true" || testValue == "1" || testValue == "yes" || testValue == ""
                setDebuggingEnabled(isTrue)
                propagateTestModeFlag()
            }
            sendDebugCustomProperties()
        }
    }

    /** Replaces all custom properties at once. */
    fun setCustomProperties(properties: Map<String, Any?>) {
        // Replaces rather than merges: the map is cleared and entries whose key or value sanitize
        // to null are skipped. test_mode is then evaluated again, so {"test_mode": "Yes"} enables
        // debugging, and a map without test_mode disables it unless the server flag is true.
        customProperties.clear()
        for ((key, rawValue) in properties) {
            val normalizedKey = sanitizeCustomPropertyKey(key) ?: continue
            val normalizedValue = sanitizeCustomPropertyValue(rawValue) ?: continue
            customProperties[normalizedKey] = normalizedValue
        }
        Log.d("OfferwallSDK", "Bulk set ${customProperties.size} custom properties")
        val testModeValue = customProperties["test_mode"]?.lowercase(Locale.US)
        if (testModeValue != null) {
            setDebuggingEnabled(testModeValue == "true" || testModeValue == "1" || testModeValue == "yes" || testModeValue == "")
        } else {
            // No test_mode property: debugging is switched off unless the server flag enabled it.
            if (debuggingStatusFromBackend == null) loadServerDebuggingStatus()
            if (debuggingStatusFromBackend != true) {
                setDebuggingEnabled(false)
            }
        }
        propagateTestModeFlag()
        sendDebugCustomProperties()
    }

    /** Removes a single custom property. */
    fun removeCustomProperty(key: String) {
        // A key that trims to empty or is not present changes nothing and sends nothing to the
        // debug panel.
        val normalizedKey = sanitizeCustomPropertyKey(key) ?: return
        if (customProperties.remove(normalizedKey) != null) {
            Log.d("OfferwallSDK", "Removed custom property '$normalizedKey'")
            if (normalizedKey == "test_mode") {
                setDebuggingEnabled(false) // Server always wins: won't disable if server said true
                propagateTestModeFlag()
            }
            sendDebugCustomProperties()
        }
    }

    /** Clears all tracked custom properties. */
    fun clearCustomProperties() {
        // Debugging is reconsidered as if test_mode had been removed, and providers receive the
        // resulting test mode.
        customProperties.clear()
        Log.d("OfferwallSDK", "Cleared all custom properties")
        // Debugging is switched off unless the server flag enabled it.
        if (debuggingStatusFromBackend == null) loadServerDebuggingStatus()
        if (debuggingStatusFromBackend != true) {
            setDebuggingEnabled(false)
        }
        propagateTestModeFlag()
        sendDebugCustomProperties()
    }
    
    // Debug Panel Methods - Override/Inhibit control

    fun setCustomPropertyOverride(key: String, value: String?) {
        // Debug-panel edit of one property. A blank value removes an OVERRIDE rule, keeping a DROP
        // rule, and removes any extra for the key. A value for a key the app never set becomes an
        // extra, a property only added to outgoing requests, and clears the key's rule; a value
        // for an existing key becomes an OVERRIDE rule.
        if (!isDebugPanelEnabled()) return

        val normalizedKey = sanitizeCustomPropertyKey(key) ?: return
        if (value.isNullOrBlank()) {
            val existingRule = customPropertyRules[normalizedKey]
            if (existingRule?.mode == "OVERRIDE") {
                customPropertyRules.remove(normalizedKey)
            }
            if (customPropertyExtras.remove(normalizedKey) != null) {
                persistCustomPropertyExtras()
            }
        } else {
            if (!customProperties.containsKey(normalizedKey)) {
                customPropertyExtras[normalizedKey] = value
                persistCustomPropertyExtras()
                customPropertyRules.remove(normalizedKey)
            } else {
                customPropertyRules[normalizedKey] = CustomRule("OVERRIDE", value)
            }
        }
        persistCustomPropertyRules()
        sendDebugCustomProperties()
    }
    
    /**
     * Inhibiting stores a DROP rule, replacing any OVERRIDE for the key; un-inhibiting removes
     * only a DROP rule, so an OVERRIDE set in between is kept.
     */
    fun setCustomPropertyInhibited(key: String, inhibited: Boolean) {
        if (!isDebugPanelEnabled()) return
        val normalizedKey = sanitizeCustomPropertyKey(key) ?: return
        
        if (inhibited) {
            customPropertyRules[normalizedKey] = CustomRule("DROP")
        } else {
            val existingRule = customPropertyRules[normalizedKey]
            if (existingRule?.mode == "DROP") {
                customPropertyRules.remove(normalizedKey)
            }
        }
        persistCustomPropertyRules()
        sendDebugCustomProperties()
    }
    
    /**
     * Removes every rule and extra and persists both empty maps, which deletes their prefs
     * entries.
     */
    fun clearCustomPropertyOverrides() {
        if (!isDebugPanelEnabled()) return

        customPropertyRules.clear()
        customPropertyExtras.clear()
        persistCustomPropertyRules()
        persistCustomPropertyExtras()
        sendDebugCustomProperties()
    }

    /**
     * Reads test_mode after trimming and lowercasing, so "TRUE" and " yes " both count; an absent
     * key means false.
     */
    internal fun isTestModeEnabled(): Boolean {
        val testModeValue = customProperties["test_mode"]
            ?.trim()
            ?.lowercase(Locale.US)
            ?: return false

        return testModeValue == "true" ||
            testModeValue == "1" ||
            testModeValue == "yes" ||
            testModeValue == "" ||
            testModeValue == ""
    }

    /**
     * Only providers implementing TestModeConfigurable receive the flag; empty slots and other
     * providers are skipped.
     */
    private fun propagateTestModeFlag() {
        val enabled = isTestModeEnabled()
        for (provider in providerInstances) {
            (provider as? TestModeConfigurable)?.updateTestMode(enabled)
        }
    }

    /**
     * The debug panel is enabled exactly when debugging is enabled by either source.
     */
    private fun isDebugPanelEnabled(): Boolean = isDebuggingEnabled()

    /**
     * The server flag is loaded first so a request to disable is refused while the server says
     * true; enabling is always accepted. When enabling with a known context, the debug panel is
     * created once, and the panel then receives the combined state.
     */
    fun setDebuggingEnabled(enabled: Boolean) {
        if (debuggingStatusFromBackend == null) loadServerDebuggingStatus()
        if (!enabled && debuggingStatusFromBackend == true) {
            Log.w("OfferwallSDK", "Cannot disable debugging: server has debugging=true (server always wins)")
            return
        }
        debuggingStatusActive = enabled
        Log.i("OfferwallSDK", "Debugging ${if (enabled) "enabled" else "disabled"} by app")
        val context = applicationContext
        if (context != null && enabled && debugDataCollector == null) {
            initializeDebugPanel(context)
        }
        propagateDebugPanelEnabledState(isDebuggingEnabled())
        sendDebugEvent(
            "debugging_status_changed",
            "SDK",
            mapOf("enabled" to enabled, "source" to "app")
        )
    }

    /**
     * Persists the server value so that loadServerDebuggingStatus can restore it in a later
     * process before any backend reply; without a context the value is held only in memory.
     */
    internal fun setDebuggingEnabledFromBackend(enabled: Boolean) {
        debuggingStatusFromBackend = enabled
        applicationContext?.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("server_debugging_status", enabled)
            ?.apply()
        Log.i("OfferwallSDK", "Backend debugging status: $enabled (persisted to disk)")
        val debuggingEnabled = isDebuggingEnabled()
        val context = applicationContext
        if (context != null && debuggingEnabled && debugDataCollector == null) {
            initializeDebugPanel(context)
        }
        propagateDebugPanelEnabledState(debuggingEnabled)
        sendDebugEvent(
            "debugging_status_changed",
            "SDK",
            mapOf("enabled" to enabled, "source" to "backend", "final_state" to debuggingEnabled)
        )
    }

    /**
     * Parses the format written by setExperimentOverride: braces removed, entries split on commas,
     * each entry split on colons and stripped of quotes. {"exp_a":"B","exp_b":"C"} yields exp_a to
     * B and exp_b to C, and an entry that does not split into exactly two parts is dropped.
     * Missing prefs keys reset the maps to empty.
     */
    private fun loadExperimentOverrides(context: Context) {
        if (!isDebugPanelEnabled()) return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        val overridesString = prefs.getString("experiment_overrides", null)
        val overrideIdsString = prefs.getString("experiment_override_ids", null)

        // setExperimentOverride stores them as {"name":"group",...}.
        experimentOverrides = if (overridesString != null) {
            overridesString
                .removeSurrounding("{", "}")
                .split(",")
                .mapNotNull { entry ->
                    val parts = entry.split(":")
                    if (parts.size != 2) return@mapNotNull null
                    val key = parts[0].trim('"')
                    val value = parts[1].trim('"')
                    Pair(key, value)
                }
                .toMap()
        } else {
            emptyMap()
        }

        experimentOverrideIds = if (overrideIdsString != null) {
            overrideIdsString
                .removeSurrounding("{", "}")
                .split(",")
                .mapNotNull { entry ->
                    val parts = entry.split(":")
                    if (parts.size != 2) return@mapNotNull null
                    val key = parts[0].trim('"')
                    val uuid = parts[1].trim('"')
                    Pair(key, uuid)
                }
                .toMap()
        } else {
            emptyMap()
        }

        if (experimentOverrides.isNotEmpty()) {
            Log.d("OfferwallSDK", "Loaded ${experimentOverrides.size} experiment override(s) with ${experimentOverrideIds.size} stored ID(s)")
        }
        sendDebugExperimentOverrides()
    }

    /**
     * Builds one assignment from a raw payload. The name is the first non-blank value among the
     * listed keys, searched also in nested maps, else "Experiment N" with N the 1-based index, so
     * index 2 without a name becomes "Experiment 3". The group is optional, and activity defaults
     * to true when no flag is found.
     */
    private fun normalizeExperimentAssignment(index: Int, raw: Map<String, Any?>): ExperimentAssignment {
        val sanitizedPayload = sanitizedExperimentMap(raw)
        if (sanitizedPayload.isEmpty()) {
            throw IllegalArgumentException("Empty experiment payload")
        }
        val explicitName = extractExperimentString(
            sanitizedPayload,
            "name",
            "experiment_name",
            "experiment",
            "",
            "key",
            "slug"
        )?.takeIf { it.isNotBlank() }
        val resolvedName = explicitName ?: "Experiment ${index + 1}"
        val explicitGroup = extractExperimentString(
            sanitizedPayload,
            "group",
            "variant",
            "bucket",
            "",
            "cohort"
        )?.takeIf { it.isNotBlank() }
        val activeFlag = extractExperimentBoolean(
            sanitizedPayload,
            "is_active",
            "active",
            "enabled",
            "is_enabled",
            "isEnabled",
            "participating",
            "assigned"
        ) ?: true
        return ExperimentAssignment(
            resolvedName,
            explicitGroup,
            activeFlag,
            sanitizedPayload
        )
    }

    /**
     * Trims keys and drops empty ones; when two keys trim to the same text, the one iterated last
     * wins.
     */
    private fun sanitizedExperimentMap(source: Map<String, Any?>): Map<String, Any?> {
        if (source.isEmpty()) return emptyMap()
        val result = mutableMapOf<String, Any?>()
        source.forEach { (rawKey, value) ->
            val key = rawKey.trim()
            if (key.isNotEmpty()) {
                result[key] = value
            }
        }
        return result
    }

    /**
     * All keys are tried at the current level before descending, so a top-level match beats a
     * nested one; nested maps are then searched depth-first in the order nestedExperimentMaps
     * returns them.
     */
    private fun extractExperimentString(source: Map<String, Any?>, vararg keys: String): String? {
        for (key in keys) {
            val resolved = asExperimentString(source[key])
            if (!resolved.isNullOrBlank()) return resolved
        }
        nestedExperimentMaps(source).forEach { nested ->
            val nestedValue = extractExperimentString(nested, *keys)
            if (!nestedValue.isNullOrBlank()) return nestedValue
        }
        return null
    }

    /**
     * A key whose value is not recognized yields null and the search moves to the next key, so an
     * unreadable "is_active" does not hide a valid "enabled".
     */
    private fun extractExperimentBoolean(source: Map<String, Any?>, vararg keys: String): Boolean? {
        for (key in keys) {
            val parsed = asExperimentBoolean(source[key])
            if (parsed != null) return parsed
        }
        nestedExperimentMaps(source).forEach { nested ->
            val nestedValue = extractExperimentBoolean(nested, *keys)
            if (nestedValue != null) return nestedValue
        }
        return null
    }

    /**
     * Collects child maps one level down, both direct map values and maps inside list values; each
     * recursion of the extractors descends one more level.
     */
    private fun nestedExperimentMaps(source: Map<String, Any?>): List<Map<String, Any?>> {
        if (source.isEmpty()) return emptyList()
        val result = mutableListOf<Map<String, Any?>>()
        source.values.forEach { value ->
            when (value) {
                is Map<*, *> -> {
                    val map = toExperimentStringKeyMap(value)
                    if (map.isNotEmpty()) result.add(map)
                }
                is List<*> -> {
                    value.forEach { item ->
                        if (item is Map<*, *>) {
                            val map = toExperimentStringKeyMap(item)
                            if (map.isNotEmpty()) result.add(map)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Entries with non-String keys are dropped, and String keys are trimmed, with empty ones
     * skipped.
     */
    private fun toExperimentStringKeyMap(source: Map<*, *>): Map<String, Any?> {
        val mapped = mutableMapOf<String, Any?>()
        source.forEach { (key, value) ->
            val stringKey = key as? String ?: return@forEach
            val normalizedKey = stringKey.trim()
            if (normalizedKey.isNotEmpty()) {
                mapped[normalizedKey] = value
            }
        }
        return mapped
    }

    /**
     * Whole numbers print without a fraction, so 2.0 becomes "2" while 2.5 stays "2.5"; lists use
     * their first element; empty or blank text becomes null so the caller moves to the next key.
     */
    private fun asExperimentString(value: Any?): String? {
        return when (value) {
            null -> null
            is String -> value.trim().takeIf { it.isNotEmpty() }
            is Number -> {
                val number = value.toDouble()
                if (number % 1.0 == 0.0) {
                    number.toLong().toString()
                } else {
                    number.toString()
                }
            }
            is Boolean -> value.toString()
            is List<*> -> value.firstOrNull()?.let { asExperimentString(it) }
            else -> value.toString().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Any non-zero number is true. Strings are matched after trimming and lowercasing against
     * fixed word lists, including Spanish "si" and "sí", and unknown words yield null rather than
     * false.
     */
    private fun asExperimentBoolean(value: Any?): Boolean? {
        return when (value) {
            null -> null
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> when (value.trim().lowercase()) {
                "0", "n", "no", "off", "inactive", "false", "disabled" -> false
                "si", "s\u00ed", "yes", "true", "y", "1", "on", "enabled", "active" -> true
                else -> null
            }
            is List<*> -> value.firstOrNull()?.let { asExperimentBoolean(it) }
            else -> null
        }
    }

    /**
     * Load server debugging status from SharedPreferences.
     */
    private fun loadServerDebuggingStatus() {
        // Runs at most once with a context, since the field is non-null afterwards. Without a
        // context the field stays null, so the next check tries again.
        if (debuggingStatusFromBackend != null) return
        applicationContext?.let { context ->
            val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
            // Load from disk if available
            if (prefs.contains("server_debugging_status")) {
                debuggingStatusFromBackend = prefs.getBoolean("server_debugging_status", false)
                Log.d(TAG, "Loaded server debugging status from disk: ${debuggingStatusFromBackend}")
            } else {
                // If nothing on disk yet, default to false
                debuggingStatusFromBackend = false
                Log.d(TAG, "No server debugging status found in disk, defaulting to false")
            }
        }
        
    }
    
    /**
     * Returns true when debugging is active locally or enabled by the server status.
     */
    fun isDebuggingEnabled(): Boolean {
        // Asegurar carga inicial desde disco
        if (debuggingStatusFromBackend == null) {
            loadServerDebuggingStatus()
        }
        // True when the app enabled debugging or the server flag is true; neither source can clear
        // the other.
        return debuggingStatusActive || (debuggingStatusFromBackend == true)
    }

    /**
     * Allows external layers to explicitly indicate if the host app collected an advertising ID.
     */
    fun setHasAdvertisingId(available: Boolean) {
        // Declared availability overrides whatever ensureAdvertisingId found until the next
        // resolution or set call.
        hasAdvertisingId = available
        Log.d(TAG, "Advertising ID availability set to $available")
        sendDebugIdentifiers()
    }

    /**
     * Clears any manually declared advertising ID availability flag.
     */
    fun clearHasAdvertisingId() {
        // Back to unknown, which the debug panel receives as null.
        hasAdvertisingId = null
        Log.d(TAG, "Advertising ID availability cleared")
        sendDebugIdentifiers()
    }

    /**
     * Resolves and caches the advertising id through the Play services AdvertisingIdClient, which
     * blocks, hence the main-thread check returning null. A missing or blank id is stored as null
     * with hasAdvertisingId false, and exceptions leave both fields as they were; in both cases
     * the next call resolves again because only a non-null id is cached.
     */
    private fun ensureAdvertisingId(context: Context): String? {
        advertisingId?.let { return it }
        
        // Safety check: Don't call from main thread to prevent ANR
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            Log.w(TAG, "ensureAdvertisingId() called on main thread, skipping to avoid ANR")
            return null
        }
        
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val resolved = info.id?.takeIf { it.isNotBlank() }
            advertisingId = resolved
            hasAdvertisingId = resolved != null
            Log.d(TAG, "Resolved Advertising ID: ${if (resolved != null) "[REDACTED]" else "null"}")
            sendDebugIdentifiers()
            resolved
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "Failed to resolve Advertising ID: ${ise.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve Advertising ID: ${e.message}")
            null
        }
    }

    /**
     * Optionally exposes the Advertising ID for publishers that already requested it.
     */
    fun getAdvertisingId(): String? {
        // If no advertising ID is set and we have a context, try to resolve it automatically
        // (skipped on the main thread)
        if (advertisingId == null && applicationContext != null) {
            // On the main thread the cached value is returned without trying to resolve, which can
            // be null.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                val ctx = applicationContext!!
                ensureAdvertisingId(ctx)
            }
        }
        return advertisingId
    }
    
    /**
     * Sets the advertising ID to be used for conversions and other SDK operations.
     * This should be called after obtaining the advertising ID using AdvertisingIdClient.
     * 
     * @param aaid The Google Advertising ID (AAID) to use, or null to clear it
     */
    fun setAdvertisingId(aaid: String?) {
        // A blank id is stored as null.
        advertisingId = aaid?.takeIf { it.isNotBlank() }
        hasAdvertisingId = aaid != null
        Log.d(TAG, "Advertising ID value set: ${if (aaid != null) "[REDACTED]" else "null"}")
        sendDebugIdentifiers()
    }
    
    /**
     * Clears the currently set advertising ID.
     * After calling this, you may want to set it again with the actual value from AdvertisingIdClient.
     */
    fun clearAdvertisingId() {
        advertisingId = null
        hasAdvertisingId = false
        Log.d(TAG, "Advertising ID value cleared")
        sendDebugIdentifiers()
    }

    /**
     * Installs a new plan sorted by priority and then provider name: entries (2, "b"), (1, "z"),
     * (1, "a") become a, z, b. Every parallel state list is rebuilt to the plan's length with
     * empty slots, the current index returns to zero, and snapshot, retry and emission state tied
     * to old indices is dropped, since those indices would now name other providers.
     */
    fun setProviderPlan(list: List<OfferwallConfig>) {
        providerPlan.clear()
        val normalized = list.sortedWith(compareBy<OfferwallConfig> { it.priority }.thenBy { it.provider })
        providerPlan.addAll(normalized)
        currentProviderIndex = 0
        providerInstances.clear()
        providerInitialized.clear()
        providerInitializing.clear()
        providerHasContent.clear()
        // Invalidate any previously cached availability snapshot
        lastProviderAvailabilitySnapshot = null
        lastSentProviderPlan = null
        providerAvailabilityKnown.clear()
        normalized.forEach { _ -> providerAvailabilityKnown.add(false) }
        // Reset emission conditions bound to previous plan to avoid stale state
        availabilityEmitJob?.cancel()
        availabilityBarrierDeadlineMs = 0L
        cancelAllAvailabilityRetries()
        normalized.forEach {
            providerInstances.add(null)
            providerInitialized.add(false)
            providerInitializing.add(false)
            providerHasContent.add(false)
        }
        // Reset without notifying the listener; the next notification compares against false.
        lastKnownAvailability = false
        // Enviar plan al debug cuando se establece programáticamente
        sendDebugProviderPlan()
    }

    fun getProviderPlan(): List<OfferwallConfig> = providerPlan.toList()
    fun getCurrentProviderIndex(): Int = currentProviderIndex

    /**
     * Sets the OfferwallBlock configuration from the consolidated endpoint.
     * This replaces the individual provider configs and determines which providers
     * to use for each ad_space based on ad_space_overrides.
     */
    fun setOfferwallBlock(block: OfferwallBlock?) {
        // The block is stored even when null; a null block leaves the current plan unchanged.
        offerwallBlock = block
        val defaultWaterfallCount = block?.defaultWaterfall?.size ?: 0
        val adSpaceOverridesKeys = block?.adSpaceOverrides?.keys?.joinToString() ?: "none"
        Log.d(TAG, "OfferwallBlock set: defaultWaterfall=$defaultWaterfallCount providers, " +
                "adSpaceOverrides=$adSpaceOverridesKeys")
        
        // Build a comprehensive provider plan that includes:
        // 1. default_waterfall providers
        // 2. All providers from ad_space_overrides (enabled ones)
        block?.let { offerwallBlock ->
            val mergedPlan = buildMergedProviderPlan(offerwallBlock)
            // An empty merged plan also leaves the previous plan in place.
            if (mergedPlan.isNotEmpty()) {
                setProviderPlan(mergedPlan)
                Log.d(TAG, "Provider plan updated with ${mergedPlan.size} merged providers from OfferwallBlock")
            }
        }
    }
    
    /**
     * Builds a merged provider plan that includes all providers from default_waterfall
     * and all enabled providers from ad_space_overrides.
     * 
     * @param block The OfferwallBlock containing the configuration
     * @return A merged list of OfferwallConfig objects
     */
    private fun buildMergedProviderPlan(block: OfferwallBlock): List<OfferwallConfig> {
        // Merges the default waterfall with every enabled override waterfall, deduplicated by
        // lowercase provider plus placement. One provider with two placements appears twice, while
        // a repeat from an override is skipped; since the default waterfall is added first, its
        // entry wins for a shared key.
        val mergedSet = mutableSetOf<String>()
        val merged = mutableListOf<OfferwallConfig>()
        
        // First, add all default_waterfall providers
        block.defaultWaterfall.forEach { config ->
            val key = buildMergedProviderPlanConfigKey(config)
            if (!mergedSet.contains(key)) {
                mergedSet.add(key)
                merged.add(config)
            }
        }
        
        // Then, add all providers from ad_space_overrides (if enabled)
        block.adSpaceOverrides.forEach { (adSpace, override) ->
            if (override.enabled) {
                override.waterfall.forEach { config ->
                    val key = buildMergedProviderPlanConfigKey(config)
                    if (!mergedSet.contains(key)) {
                        mergedSet.add(key)
                        merged.add(config)
                        Log.d(TAG, "Added provider from ad_space '$adSpace': ${config.provider} (placement=${config.placement})")
                    }
                }
            }
        }
        
        // Sort by priority
        return merged.sortedWith(compareBy<OfferwallConfig> { it.priority }.thenBy { it.provider })
    }

    /**
     * For provider "Foo" with placement "home" the key is "foo|home"; placement keeps its case.
     */
    private fun buildMergedProviderPlanConfigKey(config: OfferwallConfig): String {
        val providerNorm = config.provider.lowercase(Locale.US)
        return "$providerNorm|${config.placement}"
    }
    
    /**
     * Gets the current OfferwallBlock configuration, if available.
     */
    fun getOfferwallBlock(): OfferwallBlock? = offerwallBlock
    
    /**
     * Resolves the appropriate waterfall configuration for a given ad_space.
     * 
     * Behavior:
     * - If adSpace is provided and there's an override for it, use that override's waterfall
     * - If adSpace matches a provider's name in default_waterfall, prioritize that provider
     * - Otherwise, fall back to default_waterfall
     * - If OfferwallBlock is not set, fall back to providerPlan (legacy behavior)
     * 
     * @param adSpace The ad_space key (e.g., "adpies", "HOME_ADG") or null
     * @return The list of OfferwallConfig objects to use for this request
     */
    fun resolveWaterfallForAdSpace(adSpace: String?): List<OfferwallConfig> {
        // With no block the result is a copy of providerPlan, so callers can iterate it without
        // seeing later plan changes.
        val block = offerwallBlock
        
        // Priority 1: Check if there's an override for this specific ad_space
        if (!adSpace.isNullOrBlank() && block != null) {
            // The override lookup is an exact, case-sensitive key match, unlike the provider-name
            // match below.
            val override = block.adSpaceOverrides[adSpace]
            if (override != null && override.enabled && override.waterfall.isNotEmpty()) {
                Log.d(TAG, "Using ad_space override waterfall for '$adSpace': ${override.waterfall.size} providers")
            return override.waterfall
            }
            
            // Priority 2: Check if ad_space matches a provider name in default_waterfall
            val matchingProvider = block.defaultWaterfall.find { 
                // normalizeId trims, lowercases and drops dashes on both sides, so ad space
                // "my-provider" matches provider "MyProvider".
                normalizeId(it.provider) == normalizeId(adSpace)
            }
            // The reordered list drops every entry equal to the match by data class equality, then
            // puts the match first.
            if (matchingProvider != null) {
                Log.d(TAG, "AdSpace '$adSpace' matches provider '${matchingProvider.provider}', prioritizing it")
                // Reorder waterfall to put this provider first, but keep others as fallback
                return listOf(matchingProvider) + block.defaultWaterfall.filter { it != matchingProvider }
            }
        }
        
        // Priority 3: Fall back to default_waterfall
        if (block != null && block.defaultWaterfall.isNotEmpty()) {
            Log.d(TAG, "Using default_waterfall: ${block.defaultWaterfall.size} providers")
            return block.defaultWaterfall
        }
        
        // Last resort: use legacy providerPlan
        Log.d(TAG, "Falling back to legacy providerPlan: ${providerPlan.size} providers")
        return providerPlan.toList()
    }
    
    /**
     * Gets the current ad_space being used for the current waterfall.
     */
    fun getCurrentAdSpace(): String? = currentAdSpace
    
    /**
     * Sets the current ad_space for tracking purposes.
     * This should be called when starting a new waterfall execution.
     */
    fun setCurrentAdSpace(adSpace: String?) {
        // emitEvent falls back to this value when a call passes no ad space, and show resets it on
        // every call.
        currentAdSpace = adSpace
    }
    fun getProviderInitializedStates(): List<Boolean> = providerInitialized.toList()
    fun getProviderInitializingStates(): List<Boolean> = providerInitializing.toList()
    fun getProviderContentStates(): List<Boolean> = providerHasContent.toList()

    fun getActiveProviderName(): String? = providerPlan.getOrNull(currentProviderIndex)?.provider

    /**
     * Lista de proveedores con contenido disponible, alineada al orden de `providerPlan`.
     */
    fun getAvailableProviders(): List<String> {
        // Indexes missing from providerHasContent count as no content, so a mismatch in list
        // lengths does not throw.
        val list = providerPlan
            .mapIndexedNotNull { index, config ->
                if (providerHasContent.getOrNull(index) == true) config.provider else null
            }
        Log.i(TAG, "getAvailableProviders() -> ${list.joinToString(prefix = "[", postfix = "]")} (planSize=${providerPlan.size}, hasContent=${providerHasContent.joinToString(prefix = "[", postfix = "]")})")
        return list
    }

    /**
     * Runs a basic connectivity diagnostic against the SDK backend and the known offerwall
     * provider hosts. The optional callback receives the resulting summary.
     */
    fun runNetworkDiagnostics(context: Context, callback: ((NetworkDiagnosticsSummary) -> Unit)? = null) {
        // Collects hosts from the backend base URL, from provider settings of each plan entry, and
        // from a fixed list, then runs the diagnostic overload on sdkScope. The set removes
        // duplicates, for example when two plan entries share a service host.
        val hosts = mutableSetOf<String>()
        addIfNotBlank(hosts, supabaseBaseUrl)
        // Include known provider endpoints
        providerPlan.forEach { cfg ->
            cfg.tapjoy?.let { t ->
                addIfNotBlank(hosts, t.serviceUrl)
                addIfNotBlank(hosts, t.placementServiceUrl)
                addIfNotBlank(hosts, t.redirectDomain)
                t.fallbackServiceUrls.forEach { addIfNotBlank(hosts, it) }
            }
            cfg.ayet?.let {
                hosts += "api.ayetstudios.com"
                hosts += "www.ayetstudios.com"
            }
            cfg.xsolla?.let { x ->
                addIfNotBlank(hosts, x.baseUrl)
            }
            cfg.norroVia?.let {
                hosts += "api.norrovia.io"
            }
        }
        // Extra hosts commonly touched at runtime
        hosts += "sdk-api.tapjoy.com"
        hosts += "connect.tapjoy.com"
        hosts += "api.tapjoy.com"
        hosts += "quests.xsolla.com"

        val targets = hosts.toSet()
        Log.i(TAG, "Running network diagnostics for hosts: $targets")
        sdkScope.launch {
            runNetworkDiagnostics(context, targets, callback)
        }
    }

    /**
     * Reduces a URL or bare domain to its host: a missing scheme is prefixed with https so URI can
     * parse it, giving "api.example.com" for "api.example.com/v1". When parsing throws or finds no
     * host, the raw text is added instead.
     */
    private fun addIfNotBlank(target: MutableSet<String>, maybeUrl: String?) {
        val candidate = maybeUrl?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching {
                val normalized = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://$raw"
                URI(normalized).host ?: raw
            }.getOrElse { raw }
        }
        if (!candidate.isNullOrBlank()) target += candidate
    }

    /**
     * Recomputes providers with content and initialized providers, reports any overall
     * availability change, and records a snapshot. With nothing available the snapshot is stored
     * and lifecycleIdFromAvailability cleared; when the current provider is not initialized the
     * flag is cleared and the previous snapshot kept; otherwise the snapshot is stored.
     */
    internal fun refreshAvailableProviders() {
        val currentAvailable = getAvailableProviders()
        val currentInitialized = providerPlan.mapIndexedNotNull { index, cfg ->
            if (providerInitialized.getOrNull(index) == true) cfg.provider else null
        }
        // Notifica cambios de disponibilidad si corresponde
        notifyAvailabilityChangedIfNeeded()
        // Safe provider name retrieval with bounds check
        val currentProvider = providerPlan.getOrNull(currentProviderIndex)?.provider
            ?: currentProviderKey
            ?: "system"
            
        normalizeProviderKey(currentProvider)
        val currentLifecycleId = currentLifecycleId
        val currentSnapshot = ProviderAvailabilitySnapshot(
            currentAvailable,
            currentInitialized,
            currentProviderIndex,
            currentLifecycleId
        )

        if (currentAvailable.isEmpty()) {
            lastProviderAvailabilitySnapshot = currentSnapshot
            lifecycleIdFromAvailability = false
            return
        }

        val providerReady = providerInitialized.getOrNull(currentProviderIndex) == true
        if (!providerReady) {
            lifecycleIdFromAvailability = false
            return
        }

        lastProviderAvailabilitySnapshot = currentSnapshot
    }

    /**
     * Looks at content flags only; an instance's initialization is not checked here.
     */
    private fun computeAnyProviderAvailable(): Boolean {
        return providerHasContent.any { it }
    }

    /**
     * Reports only transitions: the field is updated before posting, so repeated calls with the
     * same value post nothing. The listener is read when the posted block runs, so one replaced in
     * between gets the update.
     */
    private fun notifyAvailabilityChangedIfNeeded() {
        val available = computeAnyProviderAvailable()
        if (available != lastKnownAvailability) {
            lastKnownAvailability = available
            // Notify on main thread for consistent host UI interactions
            postToMain {
                listener?.onAvailabilityChanged(available)
            }
        }
    }

    /**
     * Indica si existe alguna oferta disponible entre los proveedores.
     */
    fun hasAvailableOfferwall(): Boolean = computeAnyProviderAvailable()

    /**
     * Trimmed, lowercase id without dashes.
     */
    private fun normalizeId(id: String): String {
        // "My-Provider " becomes "myprovider".
        return id.trim().lowercase(Locale.ROOT).replace("-", "")
    }

    /**
     * Normalize provider name to canonical key to avoid mismatches like
     * "digital-turbine-provider" vs "DIGITAL_TURBINE".
     */
    private fun normalizeProviderKey(raw: String?): String? {
        if (raw == null) return null
        // "Provider" is removed anywhere in the name and in any case before dots, spaces and
        // dashes turn into underscores; a name with no known marker is returned in this cleaned
        // form, e.g. "Some Network" gives "SOME_NETWORK".
        val cleaned = raw
            .trim()
            .replace("Provider", "", ignoreCase = true)
            .replace('-', '_')
            .replace(' ', '_')
            .replace('.', '_')
            .uppercase(Locale.US)
        // Names made only of separators and the word "Provider", such as "provider" or "-", give
        // null, and callers then fall back to their own normalization.
        if (cleaned.trim('_').isEmpty()) return null
        return when {
            // Substring checks run in this order and catch variants. "digital-turbine-provider"
            // cleans to "DIGITAL_TURBINE_" and maps to "DIGITAL_TURBINE". "my chips" maps to
            // "NORROVIA".
            cleaned.contains("DIGITAL") && cleaned.contains("TURBINE") -> "DIGITAL_TURBINE"
            cleaned.contains("TAPJOY") -> "TAPJOY"
            cleaned.contains("AYET") -> "AYET"
            cleaned.contains("PLAYTIME") -> "PLAYTIME"
            cleaned.contains("XSOLLA") -> "XSOLLA"
            cleaned.contains("NORROVIA") || (cleaned.contains("MY") && cleaned.contains("CHIPS")) -> "NORROVIA"
            else -> cleaned // fallback canonical
        }
    }

    /**
     * Convert canonical provider key to telemetry-friendly kebab-case name
     * Examples:
     * - TAPJOY -> tapjoy
     * - XSOLLA -> xsolla
     * - DIGITAL_TURBINE -> digital-turbine
     */
    private fun normalizeTelemetryProviderName(raw: String?): String {
        // Unknown providers follow the fallback rule, e.g. "Some Network" becomes "SOME_NETWORK"
        // and then "some-network"; null or separator-only names report as "system".
        val canonical = normalizeProviderKey(raw) ?: return "system"
        return when (canonical) {
            "TAPJOY" -> "tapjoy"
            "XSOLLA" -> "xsolla"
            "DIGITAL_TURBINE" -> "digital-turbine"
            "AYET" -> "ayet"
            "NORROVIA" -> "norrovia"
            else -> canonical.lowercase(Locale.US).replace('_', '-')
        }
    }

    /**
     * Updates the content availability of the provider at [index] and refreshes
     * the available providers when needed.
     */
    fun updateProviderAvailability(index: Int, available: Boolean) {
        // Indexes outside the state lists are ignored. The slot is marked as known; a real change,
        // or any report before the first snapshot, pushes the plan to the debug panel and runs a
        // full refresh, while an unchanged value only re-checks the overall listener notification.
        if (providerPlan.isEmpty()) return
        if (index !in providerHasContent.indices) return
        val previousAvailability = providerHasContent[index]
        val providerName = providerPlan.getOrNull(index)?.provider ?: "unknown"
        Log.d("OfferwallSDK", "updateProviderAvailability: provider=$providerName, index=$index, previous=${previousAvailability}, new=${available}, isCurrentProvider=${index == currentProviderIndex}")
        providerHasContent[index] = available
        if (providerAvailabilityKnown.size > index) {
            providerAvailabilityKnown[index] = true
        }
        
        // Refresh when availability actually changed
        if (previousAvailability != available) {
            Log.d("OfferwallSDK", "Availability changed for $providerName: $previousAvailability → $available, calling refreshAvailableProviders()")
            sendDebugProviderPlan()
            refreshAvailableProviders()
        } else {
            // If no change and no snapshot yet, still refresh
            if (lastProviderAvailabilitySnapshot == null) {
                Log.d("OfferwallSDK", "No snapshot exists, calling refreshAvailableProviders() for $providerName")
                sendDebugProviderPlan()
                refreshAvailableProviders()
            } else {
                Log.d("OfferwallSDK", "No change in availability for $providerName, skipping refresh")
                notifyAvailabilityChangedIfNeeded()
            }
        }
    }

    /**
     * Internal: switch to provider at [index] emitting events and starting initialization if needed.
     */
    private fun switchToProvider(index: Int, reason: String, context: android.content.Context, l: OfferwallListener? = null) {
        // Makes index the current provider and emits provider_failover naming both ends, with the
        // previous index read before the change. An uninitialized target is initialized
        // asynchronously and reports through SwitchToProviderListener; an initialized one
        // immediately updates current key, placement and initialized, refreshes availability, then
        // calls onInitialized on the local and then the global listener.
        if (index !in providerPlan.indices) {
            l?.onInitializationFailed("Invalid provider index: $index")
            return
        }
        val previousIndex = currentProviderIndex
        val previousProvider = providerPlan.getOrNull(previousIndex)?.provider ?: "unknown"
        currentProviderIndex = index
        val provider = providerPlan[index]
        // Emit provider_failover event
        emitEvent(
            "provider_failover",
            provider.provider,
            mapOf(
                "reason" to reason,
                "from_provider" to previousProvider,
                "from_index" to previousIndex,
                "to_provider" to provider.provider,
                "to_index" to currentProviderIndex
            )
        )
        // Initialize provider if not already initialized
        if (!providerInitialized[currentProviderIndex]) {
            val single = SwitchToProviderListener(l)
            initSingleProviderAtAsync(context, currentProviderIndex, provider, single)
        } else {
            // Update top-level properties to reflect switched provider's state
            val canonical = normalizeProviderKey(provider.provider) ?: provider.provider.trim().replace('-', '_').uppercase(Locale.US)
            currentProviderKey = canonical
            currentPlacement = provider.placement
            initialized = providerInitialized[currentProviderIndex]

            notifyAvailabilityChangedIfNeeded()
            refreshAvailableProviders()

            // Notify the local listener (if distinct from the global one) and the global listener
            val global = listener
            if (l !== global && l != null) {
                l.onInitialized()
                global?.onInitialized()
            } else {
                global?.onInitialized()
            }
        }
    }

    fun failoverToNext(context: Context) {
        failoverToNext(context, null)
    }

    /**
     * Manually failover to the next provider in the plan.
     * Emits `provider_failover` with reason "manual".
     */
    @Deprecated(
        message = "Local listener is deprecated. Use setListener(...) once and rely on the global listener callbacks.",
        replaceWith = ReplaceWith("failoverToNext(context)")
    )
    /**
     * Moves to the next entry only; when the current provider is last, e.g. index 2 in a plan of
     * three, listeners receive a failure and there is no wrap-around.
     */
    fun failoverToNext(context: android.content.Context, l: OfferwallListener? = null) {
        if (providerPlan.isEmpty()) {
            val global = listener
            if (l !== global && l != null) {
                l.onInitializationFailed("No hay un plan de proveedores configurado")
                global?.onInitializationFailed("No hay un plan de proveedores configurado")
            } else {
                global?.onInitializationFailed("No hay un plan de proveedores configurado")
            }
            return
        }
        if (currentProviderIndex + 1 >= providerPlan.size) {
            // No more providers to failover to
            val global = listener
            if (l !== global && l != null) {
                l.onInitializationFailed("No hay más proveedores para intentar")
                global?.onInitializationFailed("No hay más proveedores para intentar")
            } else {
                global?.onInitializationFailed("No hay más proveedores para intentar")
            }
            return
        }
        switchToProvider(currentProviderIndex + 1, reason = "manual", context = context, l = l)
    }

    fun initAllFromPlan(context: Context) {
        initAllFromPlan(context, null)
    }

    @Deprecated(
        message = "Local listener is deprecated. Use setListener(...) once and rely on the global listener callbacks.",
        replaceWith = ReplaceWith("initAllFromPlan(context)")
    )
    /**
     * Starts initializing every plan entry at once. Each reports through a ProviderListener that
     * records its result and calls checkInitializationComplete, which acts when the shared count
     * reaches the plan size. Setting isInitializingProviders holds back availability snapshots
     * until two seconds after completion.
     */
    fun initAllFromPlan(context: android.content.Context, l: OfferwallListener? = null) {
        if (providerPlan.isEmpty()) {
            postToMain {
                val global = listener
                if (l !== global && l != null) {
                    l.onInitializationFailed("Plan de proveedores vacío")
                    global?.onInitializationFailed("Plan de proveedores vacío")
                } else {
                    global?.onInitializationFailed("Plan de proveedores vacío")
                }
            }
            return
        }
        isInitializingProviders = true
        val allStartTime = System.currentTimeMillis()
        val allResults = mutableListOf<ProviderInitializationResult>()
        // Shared mutable counter for the nested function and every per-provider listener. It counts
        // providers that have reported, starting from 0.
        val completedCount = Ref.IntRef().apply { element = 0 }

        providerPlan.forEachIndexed { index, config ->
            val providerStartTime = System.currentTimeMillis()
            val single = ProviderListener(providerStartTime, config, index, allResults, completedCount, allStartTime, l)
            initSingleProviderAtAsync(context, index, config, single)
        }
    }

    /**
     * Called once per provider report. Only the call that brings the count to the plan size logs,
     * emits the summary event and posts onInitialized, or onInitializationFailed when none
     * succeeded, to the local listener and then the global one.
     */
    internal fun checkInitializationComplete(
        completedCount: Ref.IntRef,
        startTime: Long,
        results: MutableList<ProviderInitializationResult>,
        callbackListener: OfferwallListener?
    ) {
        completedCount.element++

        if (completedCount.element == providerPlan.size) {
            val totalDuration = System.currentTimeMillis() - startTime
            // Log a concise summary of all providers for diagnostics
            val summary = results.joinToString { "${it.provider}=${it.status}" }
            android.util.Log.i("OfferwallSDK", "initAllFromPlan: all providers reported. results=[$summary], totalDuration=${totalDuration}ms")
            // Emit providers_initialization_complete event
            emitProvidersInitializationComplete(results, totalDuration)

            val successCount = results.count { it.status == "success" }

            // ALWAYS notify the callback, even if all providers failed
            if (successCount > 0) {
                android.util.Log.i("OfferwallSDK", "initAllFromPlan: successCount=$successCount, dispatching onInitialized to listener")
                
                postToMain { 
                    val global = listener
                    if (callbackListener !== global && callbackListener != null) {
                        callbackListener.onInitialized()
                        global?.onInitialized()
                    } else {
                        global?.onInitialized()
                    }
                }
            } else {
                android.util.Log.i("OfferwallSDK", "initAllFromPlan: successCount=0, dispatching onInitializationFailed to listener")
                
                postToMain { 
                    val global = listener
                    if (callbackListener !== global && callbackListener != null) {
                        callbackListener.onInitializationFailed("Todos los proveedores fallaron")
                        global?.onInitializationFailed("Todos los proveedores fallaron")
                    } else {
                        global?.onInitializationFailed("Todos los proveedores fallaron")
                    }
                }
            }

            Log.i("OfferwallSDK", "Providers init completed: $successCount/${results.size} success in ${totalDuration}ms")
            sdkScope.launch {
                // After two seconds the initializing flag clears and, when any provider succeeded,
                // startNewLifecycle assigns a lifecycle id and emits the first availability
                // snapshot.
                delay(2000L)
                isInitializingProviders = false
                // Start a new lifecycle only if at least one provider succeeded
                if (successCount > 0) {
                    startNewLifecycle()
                } else {
                    Log.d("OfferwallSDK", "Skipping lifecycle start: all providers failed initialization")
                    lifecycleIdFromAvailability = false
                }
            }
        }
    }

    /**
     * Looks up an adapter under the uppercased key in ProviderRegistry and wraps the provider it
     * creates in LegacyProviderAdapter, so the rest of the object sees InternalOfferwallProvider.
     * Returns null with log lines when no adapter is registered, the adapter creates nothing, or
     * any step throws.
     */
    private fun buildProviderByKey(key: String): InternalOfferwallProvider? {
        return try {
            val normalizedKey = key.uppercase()
            
            // Use ProviderRegistry for modular adapters (required)
            if (ProviderRegistry.hasAdapter(normalizedKey)) {
                Log.d("OfferwallSDK", "Using modular adapter for: $key")
                val adapter = ProviderRegistry.getAdapter(normalizedKey)
                val provider = adapter?.createProvider()
                if (provider != null) {
                    LegacyProviderAdapter(provider)
                } else {
                    Log.w("OfferwallSDK", "Adapter found but failed to create provider for: $key")
                    null
                }
            } else {
                // Adapter required: publishers must include the corresponding adapter module in their build
                Log.e("OfferwallSDK", "No adapter registered for: $key")
                Log.d("OfferwallSDK", "Available adapters: ${ProviderRegistry.getAllAdapters().map { it.getProviderName() }}")
                Log.w("OfferwallSDK", "Publisher must include the corresponding adapter module (e.g., offerwall-adapter-tapjoy)")
                null
            }
        } catch (e: Exception) {
            Log.e("OfferwallSDK", "Error creating provider $key", e)
            null
        }
    }

    // ==================== Multi-Adapter Support ====================

    // Initializes a single provider at the specified index
    private fun initSingleProviderAt(
        context: Context,
        index: Int,
        config: OfferwallConfig,
        userListener: OfferwallListener?
    ) {
        // Synchronous counterpart of initSingleProviderAtAsync: builds the provider and calls
        // initialize directly, reporting through ProviderWrapperListener, without the credential
        // check on sdkScope.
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
            providerInitializing[index] = false
            return
        }

        providerInstances[index] = provider
        if (index == currentProviderIndex) {
            currentProviderKey = normalizedKey
            currentUserId = config.userId
            currentPlacement = config.placement
        }

        val wrapperListener = ProviderWrapperListener(index, config, normalizedKey, provider, userListener)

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
        // Builds the provider, stores it in its slot before initialization finishes, marks the
        // slot initializing, and copies user id and placement to the current fields when it is the
        // current provider. The suspending overload of the same name then runs on sdkScope. An
        // unsupported provider clears the initializing flag and reports failure without starting a
        // coroutine.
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
        providerInstances[index] = provider

        if (index == currentProviderIndex) {
            currentProviderKey = normalizedKey
            currentUserId = config.userId
            currentPlacement = config.placement
        }

        providerInitializing[index] = true

        // Validate credentials asynchronously
        sdkScope.launch {
            // Runs the suspending overload, which takes the provider instance built above.
            initSingleProviderAtAsync(context, provider, config, index, normalizedKey, userListener)
        }
    }

    /**
     * True only when the active network reports both INTERNET and VALIDATED; no active network
     * gives null capabilities and so false.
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

    /**
     * Wraps the caller's listener in an AsyncWrapperListener bound to this provider's slot.
     */
    internal fun createAsyncWrapperListener(
        index: Int,
        config: OfferwallConfig,
        normalizedKey: String,
        userListener: OfferwallListener?
    ): OfferwallListener {
        return AsyncWrapperListener(index, config, normalizedKey, userListener)
    }

    /**
     * Marks the slot initialized and informs the debug panel on the calling thread, then continues
     * in the suspending overload on sdkScope.
     */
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
            handleProviderInitSuccess(provider, config, index, userListener)
        }
    }

    /**
     * Clears both init flags and, for the current provider, the initialized flag; notifies the
     * local then the global listener. The slot is then marked without content, which can notify
     * availability listeners, and any pending availability retry for it is cancelled.
     */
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
        }

        if (userListener != null && userListener !== listener) {
            userListener.onInitializationFailed(message)
            listener?.onInitializationFailed(message)
        } else {
            listener?.onInitializationFailed(message)
        }

        // Update availability since this provider is now false
        updateProviderAvailability(index, false)
        cancelAvailabilityRetry(index, reason = "init_failed")
    }

    /**
     * Treats a missing value as false, e.g. an index beyond a state list.
     */
    internal fun Boolean?.orDefault(): Boolean = this ?: false

    private fun cancelAllAvailabilityRetries() {
        val items = availabilityRetryStates.values.toList()
        // The states are copied before clearing, so the map is empty before any of their jobs is
        // cancelled.
        availabilityRetryStates.clear()
        items.forEach { state ->
            state.job?.cancel()
        }
    }

    /**
     * Removes the retry entry for index; with cancelJob false its job keeps running. The isActive
     * check only decides whether to log, since both branches cancel when cancelJob is true.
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

    /**
     * Starts a backoff retry loop for an initialized provider without content, keeping at most one
     * active job per index; a provider that already has content cancels its retry instead. The
     * per-state lock stops two callers from both launching a job for the same state.
     */
    internal fun scheduleAvailabilityRetry(index: Int) {
        val provider = providerInstances.getOrNull(index) ?: return
        if (providerInitialized.getOrNull(index) != true) return
        if (providerHasContent.getOrNull(index).orDefault()) {
            cancelAvailabilityRetry(index, reason = "already_available")
            return
        }

        val state = availabilityRetryStates.getOrPut(index) { AvailabilityRetryState() }
        synchronized(state) {
            val existingJob = state.job
            if (existingJob?.isActive == true) {
                return
            }

            // A fresh state starts at attempt zero, while a finished job's state keeps its count,
            // so the backoff resumes where it stopped.
            if (existingJob == null) {
                state.attempt = 0
            }

            state.job = sdkScope.launch {
                scheduleAvailabilityRetry(state, index, provider)
            }
        }
    }

    // Exponential backoff starting at 3 s, capped at 60 s
    internal fun computeAvailabilityRetryDelay(attempt: Int): Long {
        // Attempts 0 to 5 give 3000, 6000, 12000, 24000, 48000 and then 60000 ms; coercing the
        // shift to at most 20 keeps the multiplier from overflowing for large attempt counts.
        if (attempt <= 0) return AVAILABILITY_RETRY_INITIAL_DELAY_MS
        val multiplier = (1L shl attempt.coerceAtMost(20))
        return min(multiplier * AVAILABILITY_RETRY_INITIAL_DELAY_MS, AVAILABILITY_RETRY_MAX_DELAY_MS)
    }

    // ==================== Config Request Builder ====================

    internal fun buildConfigRequest(
        context: Context,
        clientId: String,
        appId: String?
    ): ConfigRequest {
        // Builds the backend config request and as a side effect refreshes lastKnownAppId,
        // country, app version and SDK version for event metadata. The advertising id is resolved
        // only off the main thread; on the main thread the cached value, possibly null, is sent.
        // Custom properties go through debug rules first, and an empty result is sent as null.
        val appContext = context.applicationContext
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
        val xifa = ensureXifa(appContext)

        // The request carries only an explicitly provided appId;
        // lastKnownAppId falls back to the package name
        val resolvedAppId = appId?.takeIf { it.isNotBlank() }

        // The request carries only an explicit app id, while event metadata and native ads fall
        // back to the package name through this field.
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

        return ConfigRequest(
            client_id = clientId,
            app_id = resolvedAppId,
            package_name = resolvedBundleId,
            publisher_user_id = resolvedPublisherUserId,
            xifa = xifa,
            tcf_consent_string = tc,
            us_privacy_string = usp,
            subject_to_gdpr = gdpr,
            gdpr_consent = gdprC,
            ccpa_opt_out = limit,
            country = countryCode,
            platform = "android",
            sdk_version = resolvedSdkVersion,
            app_version = resolvedAppVersion,
            has_advertising_id = advertisingIdAvailable,
            aaid = resolvedAdvertisingId,
            custom_properties = customPropertiesSnapshot.takeIf { it.isNotEmpty() },
            ab_test_override = overridePayload
        )
    }

    // Builds the A/B test override sent with the config request while the debug panel is enabled
    private fun resolveAbTestOverridePayload(): AbTestOverridePayload? {
        // Sends only the first override in map iteration order. Its id comes from the stored id
        // map, then from the matching assignment's payload, then from the name itself; override
        // exp_a to B with stored id "42" sends id 42, name exp_a and group B. Overrides are
        // reloaded from prefs each time.
        if (!isDebugPanelEnabled()) {
            return null
        }
        applicationContext?.let { loadExperimentOverrides(it) }
        val overrides = experimentOverrides
        if (overrides.isEmpty()) {
            return null
        }
        val (experimentKey, itemKey) = overrides.entries.firstOrNull() ?: return null
        
        // Try to get the experiment ID from cache
        val experimentId = experimentOverrideIds[experimentKey]
        if (experimentId != null) {
            Log.d(TAG, "Using cached experiment_id for '$experimentKey': $experimentId")
            return AbTestOverridePayload(
                experiment_id = experimentId,
                experiment_name = experimentKey,
                group = itemKey
            )
        }
        
        // Fallback: try to find the ID from config assignments
        val assignment = lastExperimentAssignments.firstOrNull { 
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
                experiment_id = id,
                experiment_name = assignment.name,
                group = itemKey
            )
        }
        
        // Last resort: use the key as both ID and name
        Log.w(TAG, "Override set for '$experimentKey' but no ID found. Using name as ID.")
        return AbTestOverridePayload(
            experiment_id = experimentKey,
            experiment_name = experimentKey,
            group = itemKey
        )
    }

    private fun sendDebugExperimentOverrides() {
        if (!isDebugPanelEnabled()) {
            return
        }
        val collector = debugDataCollector ?: return
        try {
            val method = collector::class.java.getMethod(
                "syncExperimentOverridesFromSdk",
                Map::class.java
            )
            // A HashMap copy is passed, so the panel gets its own map rather than the object's.
            method.invoke(collector, HashMap(experimentOverrides))
        } catch (error: Exception) {
            Log.w(TAG, "Failed to sync experiment overrides to debug panel", error)
        }
    }

    /**
     * Builds the same request fetchConfig would send, with the same side effects on the XIFA and
     * last-known fields, and returns it as indented JSON.
     */
    fun getConfigRequestPreview(
        context: Context,
        clientId: String,
        appId: String?
    ): String {
        val request = buildConfigRequest(context, clientId, appId)
        return configRequestJsonAdapter.toJson(request)
    }

    /**
     * The new listener hears the current availability at once on the calling thread, while later
     * changes arrive on the main thread; lastKnownAvailability is synced so the next change is
     * measured from this value.
     */
    fun setListener(userListener: OfferwallListener?) {
        listener = userListener
        // Report the current availability to the new listener right away
        val availability = hasAvailableOfferwall()
        lastKnownAvailability = availability
        listener?.onAvailabilityChanged(availability)
    }

    /**
     * Called for every event the event manager dispatches.
     */
    fun setTrackingListener(listener: OfferwallTrackingListener?) {
        trackingListener = listener
    }

    /**
     * Replaces the pipeline that resetEventPusher builds; null leaves the event manager with no
     * pusher.
     */
    fun setEventPusher(pusher: OfferwallEventPusher?) {
        eventPusher = pusher
    }

    /**
     * Normalizes the provider to its telemetry name, adds it and the ad space to a copy of the
     * payload, and hands the descriptor to the event manager. The explicit ad space wins, then
     * currentAdSpace; blank values are left out.
     */
    internal fun emitEvent(
        type: String,
        provider: String,
        payload: Map<String, Any?> = emptyMap(),
        lifecycleId: Int? = null,
        includeLifecycleInPayload: Boolean = true,
        adSpace: String? = null
    ) {
        val normalizedProvider = normalizeTelemetryProviderName(provider)
        Log.d(TAG, "emitEvent: type=$type, provider=$normalizedProvider, pusherConfigured=${eventPusher != null}")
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
                type,
                normalizedProvider,
                enrichedPayload,
                lifecycleId,
                includeLifecycleInPayload
            )
        )
    }

    /**
     * Result callback of fetchConfig; both methods are invoked through postToMain in the shown
     * paths.
     */
    interface ConfigCallback {
        fun onSuccess(config: OfferwallConfig)
        fun onError(message: String)
    }

    /**
     * Debounces snapshot emission: each call cancels the pending job and schedules one that waits
     * until the barrier deadline, so three calls within a barrier 1000 ms away give a single
     * snapshot after about a second, logged with the last reason. Nothing is scheduled during
     * provider initialization or without a barrier.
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
        // Compare-and-set loop, so concurrent callers get distinct ids. Counter 0 gives 1, 41
        // gives 42, and Int.MAX_VALUE gives 1 instead of overflowing; a negative value also
        // restarts at 1.
        while (true) {
            val current = lifecycleIdCounter.get()
            val next = if (current < Int.MAX_VALUE && current > 0) current + 1 else 1
            if (lifecycleIdCounter.compareAndSet(current, next)) {
                return next
            }
        }
    }

    /**
     * The snapshot is emitted after the new id is assigned, so its lifecycle_id is the new one.
     */
    internal fun startNewLifecycle() {
        currentLifecycleId = allocateNextLifecycleId()
        emitProvidersAvailabilitySnapshot()
        lifecycleIdFromAvailability = true
        Log.d(TAG, "Lifecycle started: LC=$currentLifecycleId")
    }

    internal fun endLifecycle(reason: String, error: String? = null) {
        // Clearing the lifecycle makes show refuse until a new lifecycle starts or another
        // snapshot is emitted.
        currentLifecycleId = 0
        currentProviderKey = null
        currentAdSpace = null
        lifecycleIdFromAvailability = false
        lastProviderAvailabilitySnapshot = null
    }

    /**
     * Asks the provider directly and writes the slot, treating an exception as no content. Unlike
     * updateProviderAvailability it neither marks the slot known nor refreshes snapshots; only the
     * overall listener notification runs.
     */
    internal fun recheckProviderAvailabilityAfterClose(index: Int, providerName: String) {
        val provider = providerInstances.getOrNull(index) ?: return
        if (providerInitialized.getOrNull(index) != true) {
            Log.d(TAG, "Skipping availability recheck for provider $providerName (not initialized)")
            return
        }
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

    /**
     * Checks for an API key, sets up the event pusher, config cache and event queue once, builds
     * the request on the calling thread, then fetches and applies the config on sdkScope. Errors
     * before the launch, and any throwable inside it, reach callback.onError on the main thread.
     * Called on the main thread, the request carries only a cached advertising id.
     */
    fun fetchConfig(context: Context, clientId: String, appId: String? = null, callback: ConfigCallback) {
        ProviderRegistry.initialize()
        Log.d(TAG, "Provider registry initialized. ${ProviderRegistry.getDebugInfo()}")

            initializeDebugPanel(context)
        val overriddenKey = ellavexApiKeyOverride?.takeIf { it.isNotBlank() }

        val apiKeyToUse = overriddenKey

        if (apiKeyToUse == null) {
            Log.e(TAG, "Ellavex API Key is required. Call setEllavexApiKey() or use fetchConfig(context, clientId, appId, apiKey, callback)")
            postToMain { callback.onError("Ellavex API Key is required. Pass it via setEllavexApiKey() or fetchConfig(..., apiKey, ...)") }
            return
        }

        // resetEventPusher needs the context, which buildConfigRequest would only record later.
        applicationContext = context.applicationContext
        if (eventPusher == null) {
            resetEventPusher(apiKeyToUse)
        }

        if (configCache == null) {
            configCache = SharedPreferencesConfigCache(context.applicationContext)
        }
        // resetEventPusher may already have created the queue, in which case it is reused here.
        if (eventQueue == null) {
            eventQueue = SQLiteEventQueue(context.applicationContext)
        }

        val resilientClient = ResilientBackendClient(
            context.applicationContext,
            apiKeyToUse
        )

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

        // Throwable is caught so that even errors reach the callback instead of only the scope.
        sdkScope.launch {
            try {
                Log.d(TAG, "Attempting to fetch config from backend...")

                fetchConfigAndApply(resilientClient, effectiveRequest, context, callback)
            } catch (t: Throwable) {
                Log.e(TAG, "Unexpected error during config fetch", t)
                postToMain { callback.onError(t.message ?: "Unexpected error") }
            }
        }
    }

    /**
     * Consent flags from the arguments win over the config's values. For the TCF string, the US
     * privacy string and the GDPR subject flag, the values PrivacyResolver reads from the device
     * win over both: resolver null, argument "X" and config "Y" give "X".
     */
    internal fun mergePrivacy(
        context: Context,
        config: OfferwallConfig,
        tcfConsentString: String?,
        usPrivacyString: String?,
        subjectToGdpr: Boolean?,
        gdprConsent: Boolean?,
        ccpaOptOut: Boolean?
    ): OfferwallConfig {
        val resolved = PrivacyResolver.resolve(context)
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

    /**
     * Refuses in order when not initialized, when no provider has content, or when no lifecycle is
     * active; then an explicit provider override takes its own path. Without an ad space the
     * current provider is used if it is initialized and has content, else the default waterfall is
     * scanned; with one, that ad space's waterfall is scanned.
     */
    fun show(activity: Activity, providerIdOverride: String?, adSpace: String?) {
        // Cleared first so that events from a refused show do not carry the ad space of an earlier
        // call.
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

        if (!providerIdOverride.isNullOrBlank()) {
            showWithProviderOverride(activity, providerIdOverride, adSpace)
            return
        }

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

        // The chosen index refers to providerPlan, so the instance comes from the same slot.
        val internal = providerInstances.getOrNull(selectedIndex)
        if (internal == null) {
            listener?.onShowFailed("Provider no inicializado: ${selectedConfig.provider}")
            return
        }

        val providerKey = normalizeProviderKey(selectedConfig.provider) ?: selectedConfig.provider
        if (currentProviderKey != providerKey) {
            currentProviderKey = providerKey
        }
        val lifecycleId = currentLifecycleId
        pendingShowLifecycleId = lifecycleId
        currentAdSpace = adSpace

        // Reported as an override only for an exact key in the block's override map; a
        // provider-name match on the ad space counts as default.
        val waterfallSource = when {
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

        // The decision is taken after show_request is emitted, so a blocked show still has its
        // request event.
        val antifraudDecision = evaluateAntifraudDecision(adSpace)

        if (antifraudDecision != null) {
            // Missing fields default to letting the show through: action GHOST, allowed, no
            // buffer.
            val actionTaken = antifraudDecision.optString("action_taken", "GHOST")
            val allow = antifraudDecision.optBoolean("allow", true)
            val bufferMs = antifraudDecision.optInt("buffer_ms", 0)

            val antifraudPayload = jsonToMap(antifraudDecision).toMutableMap()
            antifraudPayload["ad_space"] = adSpace ?: ""
            antifraudPayload["action_taken"] = actionTaken
            antifraudPayload["allow"] = allow
            antifraudPayload["buffer_ms"] = bufferMs

            // The fingerprint is added only when it can be computed.
            getDeviceFingerprintV1(activity.applicationContext)?.let { deviceFp ->
                antifraudPayload["device_fingerprint"] = deviceFp
            }

            emitEvent("antifraud_decision", "ANTIFRAUD", antifraudPayload, if (currentLifecycleId != 0) currentLifecycleId else null, true, adSpace)
            sendDebugEvent("antifraud_decision", "ANTIFRAUD", antifraudPayload)

            if (!allow) {
                listener?.onShowFailed("Blocked by antifraud")
                return
            }

            if (bufferMs > 0) {
                val provider = internal
                // Returning afterwards skips the immediate show below, so the provider is shown
                // once, bufferMs later, on the main handler.
                mainHandler.postDelayed({
                    provider.show(activity)
                }, bufferMs.toLong())
                return
            }
        } else {

            // Without a decision an event still goes out, reporting antifraud as disabled and
            // whether the module class is missing or merely not configured.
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

    /**
     * Maps each waterfall entry to its plan index by normalized provider name and exact placement
     * and returns the first one that is initialized and has content, or (null, -1) when none;
     * entries absent from the plan are skipped.
     */
    private fun findFirstAvailableProviderFromWaterfall(waterfall: List<OfferwallConfig>): Pair<OfferwallConfig?, Int> {
        for (candidate in waterfall) {
            val idx = providerPlan.indexOfFirst { 
                normalizeId(it.provider) == normalizeId(candidate.provider) && it.placement == candidate.placement
            }
            if (idx >= 0) {
                val isInitialized = providerInitialized.getOrNull(idx) == true
                val hasContent = providerHasContent.getOrNull(idx) == true
                if (isInitialized && hasContent) {
                    Log.d(TAG, "Found available provider from waterfall: ${candidate.provider} at index $idx")
                    return candidate to idx
                }
            }
        }
        Log.w(TAG, "No available provider found in waterfall of ${waterfall.size} providers")
        return null to -1
    }

    private fun showWithProviderOverride(activity: Activity, providerIdOverride: String, adSpace: String?) {
        // Matches the first plan entry by normalized provider name regardless of placement; this
        // path emits show_request without consulting antifraud.
        val targetIndex = providerPlan.indexOfFirst { normalizeId(it.provider) == normalizeId(providerIdOverride) }
        if (targetIndex < 0) {
            listener?.onShowFailed("Proveedor no encontrado en el plan: $providerIdOverride")
            return
        }
        val instance = providerInstances.getOrNull(targetIndex)
        val isReady = providerInitialized.getOrNull(targetIndex) == true
        val hasContent = providerHasContent.getOrNull(targetIndex) == true
        if (instance == null || !isReady) {
            listener?.onShowFailed("Proveedor no inicializado: ${providerPlan[targetIndex].provider}")
            return
        }
        if (!hasContent) {
            listener?.onShowFailed("Proveedor sin contenido disponible: ${providerPlan[targetIndex].provider}")
            return
        }
        val canonicalKey = normalizeProviderKey(providerPlan[targetIndex].provider) ?: providerPlan[targetIndex].provider
        val hasActiveLifecycle = lifecycleIdFromAvailability
        if (!hasActiveLifecycle) {
            listener?.onShowFailed("No hay un ciclo de vida activo para mostrar")
            return
        }
        if (currentProviderKey != canonicalKey) {
            currentProviderKey = canonicalKey
        }
        pendingShowLifecycleId = currentLifecycleId
        currentAdSpace = adSpace
        val renderPayload = buildMap<String, Any> {
            put("lifecycle_id", currentLifecycleId)
            put("override", true)
            if (!adSpace.isNullOrBlank()) put("ad_space", adSpace)
        }
        emitEvent("show_request", canonicalKey, lifecycleId = currentLifecycleId, adSpace = adSpace)
        sendDebugEvent("show_request", canonicalKey, renderPayload)
        instance.show(activity)
    }

    /**
     * Closes the current provider at once, then on the main thread reads its availability again
     * and feeds it to updateProviderAvailability, refreshing once more when content remains.
     */
    fun close() {
        val instance = providerInstances.getOrNull(currentProviderIndex)
        instance?.close()
        if (!providerPlan.isEmpty()) {
            postToMain {
                val hasContent = instance?.hasAvailableContent() == true
                updateProviderAvailability(currentProviderIndex, hasContent)
                if (hasContent) {
                    refreshAvailableProviders()
                }
            }
        }
    }

    /**
     * Forwards the resume to the current provider only, then registers the debug gesture when
     * debugging is enabled.
     */
    fun onResume(activity: Activity) {
        providerInstances.getOrNull(currentProviderIndex)?.onResume(activity)
        registerDebugTrigger(activity)
    }

    /**
     * Forwards the pause to the current provider and removes the debug gesture from this activity.
     */
    fun onPause(activity: Activity) {
        providerInstances.getOrNull(currentProviderIndex)?.onPause(activity)
        unregisterDebugTrigger(activity)
    }

    /**
     * The activity is remembered weakly even when the panel is off, so
     * propagateDebugPanelEnabledState can register the gesture later if debugging turns on.
     */
    fun registerDebugTrigger(activity: Activity) {
        lastDebugActivityRef = WeakReference(activity)

        // Only register gesture if debug panel is enabled
        if (!isDebugPanelEnabled()) {
            Log.d(TAG, "Debug panel not enabled, skipping trigger registration")
            unregisterDebugTrigger(activity)
            return
        }

        invokeDebugPanel { instance, clazz ->
            val method = clazz.getMethod("registerGesture", Activity::class.java)
            method.invoke(instance, activity)
            Log.d(TAG, "Debug trigger registered for ${activity.javaClass.simpleName}")
        }
    }

    fun unregisterDebugTrigger(activity: Activity) {
        // The remembered activity is forgotten only if it is this one, so pausing an older
        // activity leaves a newer one in place.
        if (lastDebugActivityRef?.get() === activity) {
            lastDebugActivityRef = null
        }
        invokeDebugPanel { instance, clazz ->
            val method = clazz.getMethod("unregisterGesture", Activity::class.java)
            method.invoke(instance, activity)
        }
    }

    /**
     * The panel is initialized here as well, in case debugging turned on after the context was
     * first recorded.
     */
    fun showDebugPanel(activity: Activity) {
        lastDebugActivityRef = WeakReference(activity)
        
        if (!isDebugPanelEnabled()) {
            Log.i(TAG, "Debug panel disabled, ignoring show request")
            return
        }
        
        initializeDebugPanel(activity.applicationContext)
        invokeDebugPanel { instance, clazz ->
            runCatching {
                val method = clazz.getMethod("show", Activity::class.java)
                method.invoke(instance, activity)
            }.onSuccess {
                Log.i(TAG, "Debug panel requested for ${activity.javaClass.simpleName}")
            }.onFailure { error ->
                Log.w(TAG, "Failed to display debug panel", error)
            }
        }
    }

    /**
     * Reaches the panel's Kotlin object through its INSTANCE field and runs block on it; a missing
     * module is logged at debug level and other reflection errors as warnings, so callers need no
     * handling.
     */
    private fun invokeDebugPanel(block: (Any, Class<*>) -> Unit) {
        try {
            val clazz = Class.forName("com.example.offerwall.debug.DebugPanel")
            val field = clazz.getDeclaredField("INSTANCE")
            val instance = field.get(null) ?: return
            block(instance, clazz)
        } catch (e: ClassNotFoundException) {
            Log.d(TAG, "Debug panel module not found")
        } catch (e: Exception) {
            Log.w(TAG, "Debug panel reflection error", e)
        }
    }

    /**
     * Tells the panel the new state and adds or removes the gesture on the remembered activity;
     * the two steps fail independently.
     */
    private fun propagateDebugPanelEnabledState(enabled: Boolean) {
        invokeDebugPanel { instance, clazz ->
            // Update the internal enabled state in DebugPanel
            runCatching {
                val setEnabledMethod = clazz.getMethod("setEnabled", Boolean::class.javaPrimitiveType)
                setEnabledMethod.invoke(instance, enabled)
            }.onFailure { error ->
                Log.w(TAG, "Failed to propagate debug panel enabled state", error)
            }
            
            // Update gesture detection
            val activity = lastDebugActivityRef?.get()
            if (activity != null) {
                runCatching {
                    val methodName = if (enabled) "registerGesture" else "unregisterGesture"
                    val method = clazz.getMethod(methodName, Activity::class.java)
                    method.invoke(instance, activity)
                }.onFailure { error ->
                    Log.w(TAG, "Failed to update debug trigger for ${activity.javaClass.simpleName}", error)
                }
            }
        }
    }

    /**
     * Without debugging the app's properties go out unchanged. With it, DROP removes a key,
     * OVERRIDE swaps its value, keeping the original when the rule has none, and KEEP or unknown
     * modes keep it; extras go in last and win over same-named keys. {a:1,b:2} with b dropped and
     * extra c:3 gives {a:1,c:3}.
     */
    private fun getCustomPropertiesSnapshot(): Map<String, String> {
        val raw = customProperties.toMap()
        if (!isDebugPanelEnabled()) return raw

        loadCustomPropertyRulesIfNeeded()
        val adjusted = mutableMapOf<String, String>()
        for ((key, value) in raw) {
            val rule = customPropertyRules[key]
            if (rule == null) {
                adjusted[key] = value
                continue
            }
            when (rule.mode) {
                "DROP" -> continue
                "OVERRIDE" -> adjusted[key] = rule.value ?: value
                "KEEP" -> adjusted[key] = value
                else -> adjusted[key] = value
            }
        }
        adjusted.putAll(customPropertyExtras)
        return adjusted
    }

    /**
     * A key that trims to empty becomes null, which every caller treats as "ignore".
     */
    private fun sanitizeCustomPropertyKey(key: String): String? {
        return key.trim().ifEmpty { null }
    }

    /**
     * Strings and other character sequences are trimmed, and numbers and booleans become their
     * text, e.g. 3.0 gives "3.0"; other objects use toString untrimmed, and null or blank results
     * mean remove or skip.
     */
    private fun sanitizeCustomPropertyValue(value: Any?): String? {
        if (value == null) return null
        return when (value) {
            is String -> value.trim().ifEmpty { null }
            is Boolean, is Number -> value.toString()
            is CharSequence -> value.toString().trim().ifEmpty { null }
            else -> value.toString().ifBlank { null }
        }
    }

    /**
     * Tries the network country, then the SIM country, then the first configuration locale, then
     * the default locale. Each step yields a two-letter uppercase code or null, and an exception
     * moves on to the next step.
     */
    private fun resolveDeviceCountry(context: Context): String? {
        val appContext = context.applicationContext
        return try {
            val telephony = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val network = sanitizeIsoCountryCode(telephony?.networkCountryIso)
            if (network != null) {
                network
            } else {
                sanitizeIsoCountryCode(telephony?.simCountryIso)
            }
        } catch (_: Throwable) {
            null
        } ?: run {
            try {
                val localeFromConfig = appContext.resources.configuration.locales[0]?.country
                sanitizeIsoCountryCode(localeFromConfig)
            } catch (_: Throwable) {
                null
            }
        } ?: sanitizeIsoCountryCode(Locale.getDefault().country)
    }

    private fun sanitizeIsoCountryCode(raw: String?): String? {
        val clean = raw?.trim() ?: return null
        // Shorter input is rejected; longer input keeps its first two characters, so " us "
        // becomes "US".
        if (clean.length < 2) return null
        return clean.substring(0, 2).uppercase(Locale.US)
    }

    /**
     * The PackageInfoFlags overload is used from API 33, the older int overload before that; any
     * failure or blank version gives null.
     */
    private fun resolveAppVersion(context: Context): String? {
        return runCatching {
            val packageManager = context.packageManager
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName?.takeIf { version -> version.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Returns a debug bridge when the debug panel is enabled, otherwise null.
     */
    fun getDebugBridge(): DebugBridge? {
        // A new stateless bridge per call; null while debugging is off.
        return if (isDebugPanelEnabled()) {
            DebugBridgeImpl()
        } else {
            null
        }
    }

    /**
     * Creates the debug module's collector, gives it the application context, passes it to the
     * panel's initialize, and stores it only afterwards, so a failure midway leaves
     * debugDataCollector null and the next call retries. Once stored, identifiers, custom
     * properties and overrides are pushed to it.
     */
    private fun initializeDebugPanel(context: Context) {
        // Only initialize debug panel if enabled
        if (!isDebugPanelEnabled()) {
            Log.d(TAG, "Debug panel not enabled (debugging_status=false, debug_build=false)")
            return
        }
        
        if (debugDataCollector != null) {
            Log.d(TAG, "Debug panel already initialized")
            return
        }
        try {
            val clazz = Class.forName("com.example.offerwall.debug.DebugPanel")
            val collectorClass = Class.forName("com.example.offerwall.debug.DebugDataCollector")
            val collector = collectorClass.getDeclaredConstructor().newInstance()
            val attachMethod = collectorClass.getMethod("attachContext", Context::class.java)
            attachMethod.invoke(collector, context.applicationContext)
            val instanceField = clazz.getDeclaredField("INSTANCE")
            val instance = instanceField.get(null)
            val initialize = clazz.getMethod("initialize", collectorClass)
            initialize.invoke(instance, collector)
            debugDataCollector = collector
            
            sendDebugIdentifiers()
            loadCustomPropertyRulesIfNeeded()
            sendDebugCustomProperties()
            sendDebugExperimentOverrides()
            Log.d(TAG, "Debug panel initialized successfully")
        } catch (e: ClassNotFoundException) {
            Log.d(TAG, "Debug panel module not found (expected in release builds)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to initialize debug panel", e)
        }
    }

    internal fun sendDebugEvent(type: String, provider: String? = "SDK", payload: Map<String, Any?> = emptyMap()) {
        // Only record events if debug panel is enabled
        if (!isDebugPanelEnabled()) return
        
        val collector = debugDataCollector ?: return
        try {
            // The EventLevel enum is found by name each call, and every event is recorded at INFO.
            val recordEvent = collector.javaClass.getMethod(
                "recordEvent",
                String::class.java,
                String::class.java,
                Map::class.java,
                Class.forName("com.example.offerwall.debug.DebugEvent\$EventLevel")
            )
            recordEvent.invoke(
                collector,
                type,
                provider,
                payload,
                Class.forName("com.example.offerwall.debug.DebugEvent\$EventLevel").getField("INFO").get(null)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send debug event", e)
        }
    }

    /**
     * Records the request JSON passed from recordDebugConfigRequest.
     */
    private fun sendDebugConfigRequest(json: String) {
        // Only record config request if debug panel is enabled
        if (!isDebugPanelEnabled()) return
        
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod("recordConfigRequest", String::class.java)
            method.invoke(collector, json)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send debug config request", e)
        }
    }

    // Debug data collection methods, reached through reflection
    private fun sendDebugConfigResponse(json: String) {
        // Records the response JSON passed from recordDebugConfigResponse.
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod("recordConfigResponse", String::class.java)
            method.invoke(collector, json)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug config response", e)
        }
    }

    /**
     * Tells the panel where the current config came from.
     */
    internal fun sendDebugConfigSource(source: String) {
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod("updateConfigSource", String::class.java)
            method.invoke(collector, source)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug config source", e)
        }
    }

    private fun sendDebugIdentifiers() {
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod(
                "updateIdentifiers",
                String::class.java,
                String::class.java,
                java.lang.Boolean::class.java
            )
            // The third parameter is the boxed Boolean type, since hasAdvertisingId may be null.
            method.invoke(collector, cachedXifa, publisherUserId, hasAdvertisingId)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug identifiers", e)
        }
    }

    /**
     * Sends the state built by buildCustomPropertyDebugState, which includes extras and rules.
     */
    private fun sendDebugCustomProperties() {
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod("updateCustomProperties", Map::class.java)
            val state = buildCustomPropertyDebugState()
            Log.d("OfferwallSDK", "Sending ${state.size} custom properties to debug panel")
            method.invoke(collector, state)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug custom properties", e)
        }
    }

    /**
     * Describes every key from the app's properties or the extras: original value, effective value
     * and flags. An inhibited key shows its original as current, an OVERRIDE shows the rule value,
     * and an extra counts as overridden; property a=1 with an OVERRIDE of 2 shows original 1,
     * current 2, overridden true.
     */
    private fun buildCustomPropertyDebugState(): Map<String, DebugCustomProperty> {
        val base = customProperties.toMap()
        loadCustomPropertyRulesIfNeeded()
        val allKeys = mutableSetOf<String>()
        allKeys.addAll(base.keys)
        allKeys.addAll(customPropertyExtras.keys)

        return allKeys.associateWith { key ->
            val originalValue = base[key]
            val rule = customPropertyRules[key]
            val disabled = rule?.mode == "DROP"
            val fromExtras = !base.containsKey(key) && customPropertyExtras.containsKey(key)
            val modifiedValue = when {
                disabled -> originalValue ?: ""
                rule?.mode == "OVERRIDE" -> rule.value ?: originalValue ?: customPropertyExtras[key] ?: ""
                fromExtras -> customPropertyExtras[key] ?: ""
                else -> originalValue ?: ""
            }
            DebugCustomProperty(
                key = key,
                originalValue = originalValue ?: "",
                currentValue = modifiedValue,
                isInhibited = disabled,
                isOverridden = rule?.mode == "OVERRIDE" || (fromExtras)
            )
        }
    }

    /**
     * runBlocking holds the calling thread until the cache has been read.
     */
    private fun getCachedConfigInfo(): CachedConfigInfo? {
        val cache = configCache ?: return null
        return kotlinx.coroutines.runBlocking {
            loadCachedConfigInfo(cache)
        }
    }

    /**
     * runBlocking holds the calling thread until the queue has been read.
     */
    private fun getPendingEventsInfo(): List<PendingEventInfo> {
        val queue = eventQueue ?: return emptyList()
        return kotlinx.coroutines.runBlocking {
            loadPendingEventsInfo(queue)
        }
    }

    /**
     * Reads rules and extras from their JSON prefs once. Without a context it returns without
     * marking the load done, so it tries again later; a parse failure throws before clear and
     * leaves the maps unchanged.
     */
    private fun loadCustomPropertyRulesIfNeeded() {
        if (customRulesLoaded) return
        val context = applicationContext ?: return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        
        // Load rules
        prefs.getString("debug_custom_properties_rules", null)?.let { rulesJson ->
            runCatching {
                val json = JSONObject(rulesJson)
                customPropertyRules.clear()
                json.keys().forEach { key ->
                    val ruleObject = json.optJSONObject(key) ?: return@forEach
                    val mode = ruleObject.optString("mode", "")
                    if (mode in setOf("KEEP", "DROP", "OVERRIDE")) {
                        // has separates an absent value, stored as null, from an empty one.
                        val overrideValue = if (ruleObject.has("value")) ruleObject.optString("value") else null
                        customPropertyRules[key] = CustomRule(mode = mode, value = overrideValue)
                    }
                }
            }.onFailure { Log.w("OfferwallSDK", "Failed to parse custom property rules", it) }
        }
        
        // Load extras (newly added properties)
        prefs.getString("debug_custom_properties_extras", null)?.let { extrasJson ->
            runCatching {
                val json = JSONObject(extrasJson)
                customPropertyExtras.clear()
                json.keys().forEach { key ->
                    val value = json.optString(key, "")
                    if (key.isNotBlank()) {
                        customPropertyExtras[key] = value
                    }
                }
            }.onFailure { Log.w("OfferwallSDK", "Failed to parse custom property extras", it) }
        }
        
        // Marked done even if one of the entries failed to parse.
        customRulesLoaded = true
    }

    private fun persistCustomPropertyRules() {
        val context = applicationContext ?: return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        val serialized = customPropertyRules.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, rule) ->
            val valuePart = rule.value?.let { ",\"value\":${JSONObject.quote(it)}" } ?: ""
            "${JSONObject.quote(key)}:{\"mode\":\"${rule.mode}\"$valuePart}"
        }
        // Writes JSON such as {"a":{"mode":"OVERRIDE","value":"2"}} with quoted keys and values;
        // an empty map writes null, which removes the prefs entry.
        prefs.edit().putString("debug_custom_properties_rules", if (serialized == "{}") null else serialized).apply()
    }

    private fun persistCustomPropertyExtras() {
        val context = applicationContext ?: return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        val serialized = customPropertyExtras.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${JSONObject.quote(key)}:${JSONObject.quote(value)}"
        }
        // Same layout as the rules but with plain string values, e.g. {"c":"3"}.
        prefs.edit().putString("debug_custom_properties_extras", if (serialized == "{}") null else serialized).apply()
    }

    /**
     * Compares with the last plan sent and skips an identical one; setProviderPlan resets that
     * memory so a new plan is sent at least once.
     */
    internal fun sendDebugProviderPlan() {
        if (!isDebugPanelEnabled()) return
        if (debugDataCollector == null) return
        try {
            val plan = providerPlan.mapIndexed { index, config ->
                mapOf(
                    "provider" to config.provider,
                    "priority" to config.priority,
                    "is_active" to (index == currentProviderIndex),
                    "is_initialized" to providerInitialized.getOrNull(index).orDefault(),
                    "has_content" to providerHasContent.getOrNull(index).orDefault()
                )
            }
            val contentSame = (plan == lastSentProviderPlan)
            if (contentSame) {
                // Nothing meaningful changed; avoid creating noisy duplicate events
                Log.d("OfferwallSDK", "Skipping provider_plan_updated (unchanged payload)")
                return
            }
            lastSentProviderPlan = plan
            sendDebugEvent(
                type = "provider_plan_updated",
                provider = "SDK",
                payload = mapOf("plan" to plan)
            )
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug provider plan", e)
        }
    }

    /**
     * Sends the current assignments as one snapshot event.
     */
    private fun sendDebugExperiments() {
        if (!isDebugPanelEnabled()) return
        if (debugDataCollector == null) return
        try {
            sendDebugEvent(
                type = "experiments_snapshot",
                provider = "SDK",
                payload = mapOf("experiments" to lastExperimentAssignments)
            )
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug experiments", e)
        }
    }

    /**
     * Emit a comprehensive initialization complete event with detailed provider information.
     */
    private fun emitProvidersInitializationComplete(results: List<ProviderInitializationResult>, totalDuration: Long) {
        // Results success, failed, success give two successes, one failure, sdk_status
        // partially_operational and the first success as active provider. Statuses other than
        // success and failed count in neither tally.
        val successful = results.count { it.status == "success" }
        val failed = results.count { it.status == "failed" }
        val sdkStatus = when {
            successful == 0 -> "no_providers_available"
            successful == results.size -> "fully_operational"
            else -> "partially_operational"
        }
        val activeProvider = if (successful > 0) results.firstOrNull { it.status == "success" }?.provider else null
        val summary = results.map {
            mapOf(
                "provider" to it.provider,
                "status" to it.status,
                "duration_ms" to it.durationMs,
                "error" to it.error,
                "user_id" to it.userId,
                "placement" to it.placement
            )
        }
        emitEvent(
            type = "providers_initialization_complete",
            provider = "SDK",
            payload = mapOf(
                "total_providers" to results.size,
                "successful_providers" to successful,
                "failed_providers" to failed,
                "initialization_duration_ms" to totalDuration,
                "sdk_status" to sdkStatus,
                "active_provider" to activeProvider,
                "providers_summary" to summary,
                "all_providers_failed" to (successful == 0),
                "partial_failure" to (successful > 0 && successful < results.size)
            )
        )
    }

    /** Emit a snapshot of provider availability for observability. */
    internal fun emitProvidersAvailabilitySnapshot() {
        // A provider counts as available only with an instance and content. A lifecycle id of zero
        // is sent as null.
        val providersOut = ArrayList<Map<String, Any?>>()
        var availableCount = 0
        providerPlan.forEachIndexed { index, cfg ->
            val instance = providerInstances[index]
            val hasContent = providerHasContent.getOrNull(index) ?: false
            val isAvailable = instance != null && hasContent
            if (isAvailable) availableCount++
            providersOut.add(
                mapOf(
                    "provider" to cfg.provider,
                    "available" to isAvailable,
                    "has_content" to hasContent,
                    "last_checked" to System.currentTimeMillis()
                )
            )
        }
        val newLifecycle = currentLifecycleId
        val currentProvider = providerPlan.getOrNull(currentProviderIndex)
        emitEvent(
            type = "providers_availability_snapshot",
            provider = "SDK",
            payload = mapOf(
                "lifecycle_id" to (if (newLifecycle == 0) null else newLifecycle),
                "total_providers" to providerPlan.size,
                "available_providers" to availableCount,
                "active_provider" to currentProvider?.provider,
                "active_index" to currentProviderIndex,
                "providers" to providersOut,
                "sdk_ready" to (availableCount > 0),
                "no_providers_available" to (availableCount == 0),
                "all_providers_unavailable" to (availableCount == 0 && providerPlan.isNotEmpty())
            )
        )
        // Setting this after the emission lets show proceed and adds the lifecycle id to event
        // metadata from now on.
        lifecycleIdFromAvailability = true
    }

    /**
     * Catches Throwable, so linkage errors while loading the class also report the module as
     * missing.
     */
    private fun isNativeAdsAvailable(): Boolean {
        return try {
            Class.forName("com.ellavex.nativeads.NativeAdsManager")
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Normalized experiment with its sanitized payload, from which override code reads experiment
     * ids.
     */
    data class ExperimentAssignment(
        val name: String,
        val group: String?,
        val isActive: Boolean,
        val rawPayload: Map<String, Any?>
    )

    // Loads the optional native ads module via reflection, since it may not be part of the build.
    private fun initializeNativeAdsIfNeeded(context: Context) {
        /**
         * Initializes the module once, passing lastKnownAppId or else the package name; a failure
         * leaves both fields reset, so the next call tries again.
         */
        if (nativeAdsInstance != null) {
            return
        }

        if (!isNativeAdsAvailable()) {
            return
        }

        val appId = lastKnownAppId ?: context.packageName
        Log.d("OfferwallSDK", "Initializing Native Ads with appId: $appId (lastKnownAppId: $lastKnownAppId, packageName: ${context.packageName})")

        try {
            val nativeAdsManagerClass = Class.forName("com.ellavex.nativeads.NativeAdsManager")

            val initMethod = nativeAdsManagerClass.getMethod("initialize", Context::class.java, String::class.java)
            nativeAdsInstance = initMethod.invoke(null, context.applicationContext, appId)
            nativeAdsInitialized = true

            Log.d("OfferwallSDK", "Native ads module initialized successfully with appId: $appId")
        } catch (t: Throwable) {
            Log.w("OfferwallSDK", "Failed to initialize native ads module", t)
            nativeAdsInstance = null
            nativeAdsInitialized = false
        }
    }

    /**
     * Needs a context recorded by an earlier SDK call; returns the module's object, or null when
     * the module is missing or failed to start.
     */
    @JvmStatic
    fun nativeAds(): Any? {
        val context = applicationContext

        if (context == null) {
            Log.w("OfferwallSDK", "Native ads requested but SDK not initialized")
            return null
        }

        if (!nativeAdsInitialized) {
            initializeNativeAdsIfNeeded(context)
        }

        return nativeAdsInstance
    }

    /**
     * Mutable per-index retry state; scheduleAvailabilityRetry locks on the instance before
     * reading or replacing the job.
     */
    internal data class AvailabilityRetryState(
        var attempt: Int = 0,
        var job: Job? = null
    )

    /**
     * mode is KEEP, DROP or OVERRIDE, the modes the setters write and the loader accepts; value is
     * read only for OVERRIDE.
     */
    private data class CustomRule(
        val mode: String,
        val value: String? = null
    )

    /**
     * Stateless adapter forwarding each panel call to the object, so all bridge instances share
     * the same state.
     */
    private class DebugBridgeImpl : DebugBridge {
        override fun getExperimentOverrides(): Map<String, String> = OfferwallSdk.getExperimentOverrides()

        override fun setExperimentOverride(experimentName: String, group: String?) {
            OfferwallSdk.setExperimentOverride(experimentName, group)
        }

        override fun clearExperimentOverrides() {
            OfferwallSdk.clearExperimentOverrides()
        }

        override fun getLastExperimentAssignments(): List<ExperimentAssignment> =
            OfferwallSdk.getLastExperimentAssignments()

        override fun getCustomPropertyDebugState(): Map<String, DebugCustomProperty> =
            OfferwallSdk.buildCustomPropertyDebugState()

        override fun setCustomPropertyOverride(key: String, value: String?) {
            OfferwallSdk.setCustomPropertyOverride(key, value)
        }

        override fun setCustomPropertyInhibited(key: String, inhibited: Boolean) {
            OfferwallSdk.setCustomPropertyInhibited(key, inhibited)
        }

        override fun clearCustomPropertyOverrides() {
            OfferwallSdk.clearCustomPropertyOverrides()
        }

        override fun getCachedConfig(): CachedConfigInfo? = OfferwallSdk.getCachedConfigInfo()

        override fun getPendingEvents(): List<PendingEventInfo> = OfferwallSdk.getPendingEventsInfo()

        override fun getLastConfigSource(): String? = OfferwallSdk.lastConfigSource
    }

    /**
     * Per-key view for the debug panel built by buildCustomPropertyDebugState; missing values are
     * empty strings.
     */
    data class DebugCustomProperty(
        val key: String,
        val originalValue: String,
        val currentValue: String,
        val isInhibited: Boolean,
        val isOverridden: Boolean
    )

    /**
     * One provider's outcome in initAllFromPlan; status "success" and "failed" are the values the
     * summary counts.
     */
    data class ProviderInitializationResult(
        val provider: String,
        val status: String,
        val durationMs: Long,
        val error: String? = null,
        val userId: String,
        val placement: String
    )

    /**
     * Captured by refreshAvailableProviders; a null snapshot makes updateProviderAvailability
     * refresh even without a change.
     */
    private data class ProviderAvailabilitySnapshot(
        val availableProviders: List<String>,
        val initializedProviders: List<String>,
        val currentProviderIndex: Int,
        val lifecycleId: Int
    )

}
