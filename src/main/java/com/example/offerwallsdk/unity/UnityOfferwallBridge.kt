/*
 * Connects Unity C# scripts to OfferwallSdk. Static entry points forward each call to the SDK, and
 * SDK events, network diagnostics and antifraud verdicts go back as UnitySendMessage calls to the
 * GameObject named in initialize. Every message to Unity passes through sendMessageToUnity, which
 * drops messages until initialize has stored that name and again after onDestroy clears it. The
 * intended order is initialize, then fetchConfig, then initializeProviders once a provider plan
 * exists, then the show calls. The antifraud module is reached only through reflection on class
 * names held as strings. initializeAntifraud stores an instance, and configureAntifraud must then
 * apply a config that has a safety block; until both succeed, executeAntifraudAction answers
 * allow=true with enabled=false.
 */
package com.example.offerwallsdk.unity

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.MotionEvent
import com.example.offerwallsdk.OfferwallListener
import com.example.offerwallsdk.OfferwallSdk
import com.example.offerwallsdk.OfferwallTrackingListener
import com.example.offerwallsdk.internal.SupabaseEnvironment
import com.example.offerwallsdk.model.OfferwallConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.unity3d.player.UnityPlayer
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes a per-provider state list, so [true, false] becomes the string "[true,false]" that is
 * returned to C#.
 */
internal fun List<Boolean>.toJsonArrayString(): String = JSONArray(this).toString()

/**
 * Searches for a non-blank static ELLAVEX_API_KEY String field. It tries the running app's own
 * BuildConfig class first, then a fixed list of other BuildConfig class names, and last an
 * ellavexApiKey property in a gradle.properties file. It returns the first hit or null.
 */
internal fun resolveEllavexApiKey(): String? {
    // runCatching covers the case where the Unity activity or its context is unavailable, and in
    // that case the app's own BuildConfig candidate is simply left out.
    val resolvedPackageName = runCatching {
        val activity = UnityPlayer.currentActivity
        activity?.applicationContext?.packageName
    }.getOrNull()

    // The app's own BuildConfig goes first in the list, so a key that the host app defines wins
    // over the fixed candidates.
    val candidates = buildList {
        if (!resolvedPackageName.isNullOrBlank()) {
            add("$resolvedPackageName.BuildConfig")
        }
        addAll(
            listOf(
                "com.ellavex.sampleapp.BuildConfig",
                "com.example.offerwall.core.BuildConfig",
                "com.ellavex.offerwall.unitysample.BuildConfig",
                "com.unity3d.player.BuildConfig",
                "com.example.offerwallsdk.BuildConfig"
            )
        )
    }

    // distinct() removes the duplicate when the app's package matches one of the fixed names, so
    // no class is probed twice.
    for (className in candidates.distinct()) {
        try {
            val clazz = Class.forName(className)
            // getField finds only public fields, and get(null) reads the field as a static. A
            // value that is missing, not a String or blank moves the loop on to the next class.
            val field = clazz.getField("ELLAVEX_API_KEY")
            val key = field.get(null) as? String
            if (!key.isNullOrBlank()) {
                Log.d("UnityOfferwallBridge", "Resolved Ellavex API key from $className")
                return key
            }
        } catch (e: Exception) {
            // Candidate class or field not present; try the next one.
        }
    }

    // Fallback: read from gradle.properties directly
    try {
        val props = Properties()
        // Relative paths are resolved against the process working directory, so which file is
        // found depends on where the process runs. The first existing file with a non-blank
        // ellavexApiKey wins.
        val possiblePaths = listOf(
            File("./gradle.properties"),
            File("../gradle.properties"),
            File(System.getProperty("user.dir"), "gradle.properties"),
            File("../../gradle.properties"),
            File("../../../gradle.properties")
        )

        for (file in possiblePaths) {
            if (file.exists()) {
                // One Properties object is reused across files, so later loads overwrite keys that
                // earlier files loaded.
                FileInputStream(file).use { props.load(it) }
                val apiKey = props.getProperty("ellavexApiKey")
                if (!apiKey.isNullOrBlank()) {
                    Log.d("UnityOfferwallBridge", "Resolved Ellavex API key from gradle.properties: ${file.absolutePath}")
                    return apiKey
                }
            }
        }
    } catch (e: Exception) {
        // An exception from any path ends the whole search, and the remaining paths are not tried.
        Log.d("UnityOfferwallBridge", "Could not read gradle.properties: ${e.message}")
    }

    // Every source has failed by this point, so the key has to come from setEllavexApiKey or from
    // the fetchConfig arguments.
    Log.w("UnityOfferwallBridge", "ELLAVEX_API_KEY not found in BuildConfig candidates: $candidates")
    Log.w("UnityOfferwallBridge", "Ellavex API key not found in gradle.properties. SDK will require explicit setEllavexApiKey() or fetchConfig(..., apiKey, ...)")
    return null
}

/**
 * Bridge class for Unity C# integration
 * 
 * This singleton object provides a simple interface between Unity C# scripts
 * and the Kotlin OfferwallSdk. Unity calls into this bridge, and this bridge
 * forwards calls to the OfferwallSdk object. Results and events are sent back
 * to a Unity GameObject via UnitySendMessage.
 */
object UnityOfferwallBridge {
    
    private const val TAG = "UnityOfferwallBridge"
    
    // Store Unity GameObject name for message sending
    private var unityCallbackGameObject: String? = null
    
    /**
     * Offerwall listener implementation forwarding events to Unity
     */
    private val offerwallListener = object : OfferwallListener {
        override fun onInitialized() {
            Log.d(TAG, "onInitialized")
            // UnitySendMessage always carries a string, so events that have no data send an empty
            // one.
            sendMessageToUnity("OnOfferwallInitialized", "")
        }
        
        override fun onInitializationFailed(message: String) {
            Log.e(TAG, "onInitializationFailed: $message")
            sendMessageToUnity("OnOfferwallInitializationFailed", message)
        }

        override fun onShow() {
            Log.d(TAG, "onShow")
            sendMessageToUnity("OnOfferwallShow", "")
        }

        override fun onShowFailed(message: String) {
            Log.e(TAG, "onShowFailed: $message")
            sendMessageToUnity("OnOfferwallShowFailed", message)
        }

        override fun onClose() {
            Log.d(TAG, "onClose")
            sendMessageToUnity("OnOfferwallClose", "")
        }

        override fun onRewarded(provider: String, currency: String, amount: Int) {
            Log.d(TAG, "onRewarded: provider=$provider, currency=$currency, amount=$amount")
            // Send as JSON for easier parsing in Unity
            val json = JSONObject().apply {
                put("provider", provider)
                put("currency", currency)
                put("amount", amount)
            }
            // The reward goes out as one JSON string, for example
            // {"provider":"p","currency":"coins","amount":10}, which C# can parse in a single
            // step.
            sendMessageToUnity("OnOfferwallRewarded", json.toString())
        }

        override fun onAvailabilityChanged(isAvailable: Boolean) {
            Log.d(TAG, "onAvailabilityChanged: $isAvailable")
            // Availability arrives in Unity as the text "true" or "false".
            sendMessageToUnity("OnOfferwallAvailabilityChanged", isAvailable.toString())
        }
    }

    /**
     * This listener gets events only after enableTracking has registered it with the SDK.
     */
    private val trackingListener = object : OfferwallTrackingListener {
        override fun onEvent(type: String, provider: String, payload: Map<String, Any?>) {
            Log.d(TAG, "onTrackingEvent: type=$type, provider=$provider")
            // If the payload map cannot become JSON, "{}" is used instead, so the event is still
            // delivered.
            val payloadJson = runCatching { JSONObject(payload).toString() }.getOrDefault("{}")
            val json = JSONObject().apply {
                put("type", type)
                put("provider", provider)
                // The payload is stored as a string value, so in C# the "payload" field is itself
                // a JSON string that needs a second parse.
                put("payload", payloadJson)
            }
            sendMessageToUnity("OnOfferwallTrackingEvent", json.toString())
        }
    }
    
    /**
     * Get the current Unity Activity
     */
    private fun getUnityActivity(): Activity {
        // The declared non-null return type makes this throw when Unity has no current activity,
        // rather than return null. Callers that have a fallback wrap it in runCatching.
        return UnityPlayer.currentActivity
    }
    
    /**
     * Get application context via Unity Activity
     */
    private fun getAppContext(): Context {
        val activity = UnityPlayer.currentActivity
        // Reads the same current activity, so it throws in the same situations as
        // getUnityActivity.
        return activity.applicationContext
    }
    
    @JvmStatic
    fun initialize(
        gameObjectName: String,
        clientId: String,
        userId: String? = null,
        appId: String? = null
    ) {
        // clientId and appId are only logged here and are passed again to fetchConfig later.
        Log.d(TAG, "initialize called: gameObject=$gameObjectName, clientId=$clientId")
        
        // The name is stored before any SDK call, so the failure message in the catch block can
        // still reach Unity.
        unityCallbackGameObject = gameObjectName
        
        try {
            // Attach listener and Ellavex API key
            OfferwallSdk.setListener(offerwallListener)
            
            // Read API key from BuildConfig if available
            Log.d(TAG, "Attempting to resolve Ellavex API key...")
            // Resolving the key uses reflection and may read files, and it all runs on the calling
            // thread.
            val apiKey = resolveEllavexApiKey()
            if (apiKey != null) {
                Log.d(TAG, "Setting Ellavex API key")
                // The key is trimmed so that surrounding whitespace from BuildConfig or the
                // properties file does not reach the SDK.
                OfferwallSdk.setEllavexApiKey(apiKey.trim())
            } else {
                Log.w(TAG, "No Ellavex API key found in BuildConfig. SDK will require explicit setEllavexApiKey() or fetchConfig(..., apiKey, ...)")
            }
            
            // Optional: apply user ID if provided
            if (!userId.isNullOrBlank()) {
                // A null or blank userId skips this call, so the user ID already held by the SDK
                // is left unchanged.
                OfferwallSdk.setUserId(userId)
            }

            // Client/app identifiers are not used here; they are passed to fetchConfig.
            Log.d(TAG, "Unity bridge ready. Call fetchConfig() and initializeProviders() from Unity to mirror Kotlin flow.")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing SDK", e)
            // Setup failures are reported through the same Unity callback as SDK initialization
            // failures, with "Unknown error" when the exception has no message.
            sendMessageToUnity("OnOfferwallInitializationFailed", e.message ?: "Unknown error")
        }
    }
    
    /**
     * Show the offerwall
     */
    @JvmStatic
    fun show() {
        // Delegate to parameterized show
        showWithAdSpace(null)
    }

    /**
     * Every show entry point ends in showWithProviderAndAdSpace, with null for any argument the
     * caller leaves out.
     */
    @JvmStatic
    @JvmOverloads
    fun showWithAdSpace(adSpace: String?) {
        showWithProviderAndAdSpace(null, adSpace)
    }

    @JvmStatic
    @JvmOverloads
    fun showWithProvider(providerIdOverride: String?) {
        showWithProviderAndAdSpace(providerIdOverride, null)
    }

    /**
     * Null provider and ad space values reach OfferwallSdk.show unchanged.
     */
    @JvmStatic
    @JvmOverloads
    fun showWithProviderAndAdSpace(
        providerIdOverride: String?,
        adSpace: String?
    ) {
        Log.d(TAG, "showWithProviderAndAdSpace called: provider=$providerIdOverride, adSpace=$adSpace")
        
        try {
            // The activity lookup runs on the calling thread, so a missing activity is caught
            // below. The SDK call is posted to the UI thread and runs later, outside this try
            // block.
            val activity = getUnityActivity()
            // Run on UI thread
            activity.runOnUiThread {
                OfferwallSdk.show(activity, providerIdOverride, adSpace)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing offerwall", e)
            sendMessageToUnity("OnOfferwallShowFailed", e.message ?: "Unknown error")
        }
    }
    
    /**
     * Close the offerwall
     */
    @JvmStatic
    fun close() {
        Log.d(TAG, "close called")
        
        try {
            // Errors while closing are only logged, and no message is sent to Unity.
            OfferwallSdk.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing offerwall", e)
        }
    }

    /**
     * Attempt to failover to the next available offerwall provider
     * This mirrors OfferwallSdk.failoverToNext(context) from Kotlin
     */
    @JvmStatic
    fun failoverToNext(forceClose: Boolean = false) {
        Log.d(TAG, "failoverToNext called: forceClose=$forceClose")
        try {
            // With forceClose the current wall is closed before the next provider is tried.
            if (forceClose) {
                OfferwallSdk.close()
            }
            // The activity is preferred as the context. Both lookups read the same current
            // activity, so when the first fails the second fails too and the missing-context
            // branch below runs.
            val activityContext: Context? = runCatching { getUnityActivity() }.getOrNull()
            val appContext = runCatching { getAppContext() }.getOrNull()
            val contextToUse = activityContext ?: appContext
            if (contextToUse == null) {
                Log.e(TAG, "Cannot perform failover: no Android context available")
                sendMessageToUnity("OnOfferwallShowFailed", "Failover failed: missing Android context")
                return
            }
            // The SDK decides which provider comes next. Any exception here is reported to Unity
            // as a show failure.
            OfferwallSdk.failoverToNext(contextToUse)
        } catch (e: Exception) {
            Log.e(TAG, "Error during failover to next", e)
            sendMessageToUnity("OnOfferwallShowFailed", "Failover failed: ${e.message}")
        }
    }
    
    /**
     * Initialize all offerwall providers from the fetched provider plan
     */
    @JvmStatic
    fun initializeProviders() {
        Log.d(TAG, "initializeProviders called")
        
        // The plan comes from an earlier fetchConfig. An empty plan is reported as an
        // initialization failure, and no provider is started.
        val plan = OfferwallSdk.getProviderPlan()
        if (plan.isEmpty()) {
            Log.w(TAG, "initializeProviders called without provider plan")
            sendMessageToUnity(
                "OnOfferwallInitializationFailed",
                "No provider plan available. Call fetchConfig first."
            )
            return
        }

        try {
            val activity = runCatching { getUnityActivity() }.getOrNull()
            val appCtx = runCatching { getAppContext() }.getOrNull()
            val context = activity ?: appCtx
            
            // These names and the provider list are used only in the log line below.
            val contextName = appCtx?.javaClass?.simpleName
            val activityName = activity?.javaClass?.simpleName
            val providers = plan.map { it.provider }
            Log.d(TAG, "Initializing providers with context=$contextName activity=$activityName providers=$providers")
            
            if (context == null) {
                Log.e(TAG, "No valid Context available to initialize providers")
                sendMessageToUnity(
                    "OnOfferwallInitializationFailed",
                    "No Android context available"
                )
                return
            }

            // Receives the activity when one exists and otherwise the application context.
            OfferwallSdk.initAllFromPlan(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing providers", e)
            sendMessageToUnity("OnOfferwallInitializationFailed", e.message ?: "Unknown error")
        }
    }

    // ==================== User & Debugging ====================

    @JvmStatic
    fun setUserId(userId: String?) {
        Log.d(TAG, "setUserId: $userId")
        OfferwallSdk.setUserId(userId)
    }

    @JvmStatic
    fun clearUserId() {
        Log.d(TAG, "clearUserId")
        OfferwallSdk.clearUserId()
    }

    @JvmStatic
    fun getUserId(): String? = OfferwallSdk.getUserId()

    /** The key the game supplies when its BuildConfig has none. */
    @JvmStatic
    fun setEllavexApiKey(apiKey: String) = OfferwallSdk.setEllavexApiKey(apiKey)

    /** "LIVE" or "TEST". */
    @JvmStatic
    fun setEnvironment(environment: String) =
        OfferwallSdk.setEnvironment(SupabaseEnvironment.valueOf(environment.trim().uppercase()))

    @JvmStatic
    fun setCustomProperty(key: String, value: String?) {
        Log.d(TAG, "setCustomProperty: $key=$value")
        OfferwallSdk.setCustomProperty(key, value)
    }

    @JvmStatic
    fun removeCustomProperty(key: String) {
        Log.d(TAG, "removeCustomProperty: $key")
        OfferwallSdk.removeCustomProperty(key)
    }

    @JvmStatic
    fun clearCustomProperties() {
        Log.d(TAG, "clearCustomProperties")
        OfferwallSdk.clearCustomProperties()
    }

    @JvmStatic
    fun setCustomPropertiesFromJson(propertiesJson: String) {
        Log.d(TAG, "setCustomPropertiesFromJson")
        try {
            // Malformed JSON throws here and is only logged, and no properties are changed.
            val json = JSONObject(propertiesJson)
            // Values keep their org.json types, so nested objects stay JSONObject or JSONArray and
            // a JSON null arrives as JSONObject.NULL rather than Kotlin null.
            val map: Map<String, Any?> = buildMap {
                json.keys().forEach { key ->
                    put(key, json.get(key))
                }
            }
            OfferwallSdk.setCustomProperties(map)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting custom properties from JSON", e)
        }
    }

    @JvmStatic
    fun setDebuggingEnabled(enabled: Boolean) {
        Log.d(TAG, "setDebuggingEnabled: $enabled")
        OfferwallSdk.setDebuggingEnabled(enabled)
    }

    @JvmStatic
    fun isDebuggingEnabled(): Boolean = OfferwallSdk.isDebuggingEnabled()

    // ==================== Advertising ID ====================

    @JvmStatic
    fun setHasAdvertisingId(available: Boolean) {
        Log.d(TAG, "setHasAdvertisingId: $available")
        OfferwallSdk.setHasAdvertisingId(available)
    }

    @JvmStatic
    fun setAdvertisingId(advertisingId: String?) {
        Log.d(TAG, "setAdvertisingId called")
        OfferwallSdk.setAdvertisingId(advertisingId)
    }

    @JvmStatic
    fun getAdvertisingId(): String? = try {
        val context = getAppContext()
        // getAdvertisingIdInfo is a blocking call that throws when it is made on the main thread.
        // That exception, like any other, ends in the null fallback below.
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        // When the user has limited ad tracking, null is returned even though an ID was retrieved.
        if (adInfo.isLimitAdTrackingEnabled) {
            Log.d(TAG, "Ad tracking is disabled by user")
            null
        } else {
            adInfo.id
        }
    } catch (e: Exception) {
        Log.w(TAG, "Advertising ID not available: ${e.message}")
        null
    }

    // ==================== Provider State / Info ====================

    @JvmStatic
    fun hasAnyProviderInitialized(): Boolean = OfferwallSdk.getProviderInitializedStates().any { it }

    @JvmStatic
    fun getCurrentProviderIndex(): Int = OfferwallSdk.getCurrentProviderIndex()

    /**
     * Returns one Boolean per provider as a JSON array string, built by toJsonArrayString.
     */
    @JvmStatic
    fun getProviderInitializingStates(): String = OfferwallSdk.getProviderInitializingStates().toJsonArrayString()

    @JvmStatic
    fun getProviderContentStates(): String = OfferwallSdk.getProviderContentStates().toJsonArrayString()

    @JvmStatic
    fun getActiveProviderName(): String? = OfferwallSdk.getActiveProviderName()

    @JvmStatic
    fun getAvailableProviders(): String {
        val providers = OfferwallSdk.getAvailableProviders()
        // The joined form is used only for logging, and the value returned to C# is a real JSON
        // array.
        Log.d(TAG, "Unity getAvailableProviders -> ${providers.joinToString(prefix = "[", postfix = "]")}")
        return JSONArray(providers).toString()
    }

    @JvmStatic
    fun getProviderPlan(): String {
        // Builds one {provider, placement, userId} object per plan entry, in plan order.
        // org.json's put with a null value leaves that key out of the object.
        val plan = OfferwallSdk.getProviderPlan()
        val array = JSONArray()
        plan.forEach { cfg ->
            val json = JSONObject().apply {
                put("provider", cfg.provider)
                put("placement", cfg.placement)
                put("userId", cfg.userId)
            }
            array.put(json)
        }
        return array.toString()
    }

    @JvmStatic
    fun getXifa(): String? = try {
        // The SDK reads the value with the application context, and any exception becomes null.
        OfferwallSdk.getXifa(getAppContext())
    } catch (e: Exception) {
        Log.w(TAG, "XIFA not available: ${e.message}")
        null
    }

    @JvmStatic
    fun hasAvailableOfferwall(): Boolean = try {
        // Any exception is reported to C# as "not available", that is, false.
        OfferwallSdk.hasAvailableOfferwall()
    } catch (e: Exception) {
        Log.w(TAG, "hasAvailableOfferwall not available: ${e.message}")
        false
    }
    
    @JvmStatic
    fun showDebugPanel() {
        try {
            // currentActivity is checked here instead of going through getUnityActivity, so a
            // missing activity is logged rather than thrown.
            val activity = UnityPlayer.currentActivity
            if (activity != null) {
                // Show debug panel
                OfferwallSdk.showDebugPanel(activity)
                Log.d(TAG, "Debug panel request forwarded to SDK")
            } else {
                Log.e(TAG, "Cannot show debug panel: Unity activity is null")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing debug panel: ${e.message}")
        }
    }
    
    /**
     * Set provider plan from Unity
     * @param planJson JSON string of provider plan
     */
    @JvmStatic
    fun setProviderPlan(planJson: String) {
        // The plan JSON is ignored, and the call only logs a warning.
        Log.w(TAG, "setProviderPlan is deprecated in Unity bridge - use fetchConfig instead")
    }

    /**
     * Convert last experiment assignments to JSON string
     */
    @JvmStatic
    fun getLastExperimentAssignments(): String {
        // Each assignment becomes a {name, group, isActive} object, returned as one JSON array
        // string.
        val assignments = OfferwallSdk.getLastExperimentAssignments()
        val array = JSONArray()
        assignments.forEach { assignment ->
            val json = JSONObject().apply {
                put("name", assignment.name)
                put("group", assignment.group)
                put("isActive", assignment.isActive)
            }
            array.put(json)
        }
        return array.toString()
    }

    /**
     * Check if any experiments are active
     */
    @JvmStatic
    fun hasActiveExperiments(): Boolean {
        return OfferwallSdk.hasActiveExperiments()
    }

    /**
     * Enable tracking with a Unity-facing listener
     */
    @JvmStatic
    fun enableTracking() {
        Log.d(TAG, "enableTracking")
        // Registers the listener that forwards each tracking event as an OnOfferwallTrackingEvent
        // message.
        OfferwallSdk.setTrackingListener(trackingListener)
    }

    /**
     * Disable tracking listener
     */
    @JvmStatic
    fun disableTracking() {
        Log.d(TAG, "disableTracking")
        // Passing null removes the listener, so tracking events stop reaching Unity.
        OfferwallSdk.setTrackingListener(null)
    }

    /**
     * Run network diagnostics and send result to Unity via UnitySendMessage
     */
    @JvmStatic
    fun runNetworkDiagnostics() {
        Log.d(TAG, "runNetworkDiagnostics")
        // The summary is turned into one JSON object. Each host check becomes a {host, resolved,
        // reachable, errorMessage} entry in "hosts", and put leaves out any error field that is
        // null.
        OfferwallSdk.runNetworkDiagnostics(getAppContext()) { summary ->
            val json = JSONObject().apply {
                put("hasActiveNetwork", summary.hasActiveNetwork)
                put("hasInternetCapability", summary.hasInternetCapability)
                put("hasValidatedInternet", summary.hasValidatedInternet)
                put("transports", JSONArray(summary.transports))
                put("isMetered", summary.isMetered)
                put("anyHostResolved", summary.anyHostResolved)
                put("anyHostReachable", summary.anyHostReachable)
                val hostsArray = summary.hostChecks.map { check ->
                    JSONObject().apply {
                        put("host", check.host)
                        put("resolved", check.resolved)
                        put("reachable", check.reachable)
                        put("errorMessage", check.errorMessage)
                    }
                }
                put("hosts", JSONArray(hostsArray))
                put("error", summary.error)
            }
            sendMessageToUnity("OnNetworkDiagnosticsComplete", json.toString())
        }
    }

    /**
     * Return the last segment name, if any.
     */
    @JvmStatic
    fun getLastSegmentName(): String? {
        return OfferwallSdk.getLastSegmentName()
    }

    /**
     * Get the last raw config response JSON from the SDK.
     * Useful for debugging and validation.
     */
    @JvmStatic
    fun getLastRawConfigResponse(): String? {
        return try {
            OfferwallSdk.getLastRawConfigResponse()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting raw config response", e)
            null
        }
    }

    /**
     * Get the last config source, or null if it is not available.
     */
    @JvmStatic
    fun getLastConfigSource(): String? {
        return try {
            OfferwallSdk.getLastConfigSource()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting last config source", e)
            null
        }
    }

    /**
     * Fetch config (provider plan and app config) using the application context.
     * The raw config response is sent to Unity on success.
     */
    @JvmStatic
    fun fetchConfig(clientId: String, appId: String? = null) {
        Log.d(TAG, "fetchConfig called")
        // Uses the application context. On success the raw response text stored by the SDK is
        // sent, not the parsed config, and "" is sent if none is stored.
        OfferwallSdk.fetchConfig(
            getAppContext(),
            clientId,
            appId,
            object : OfferwallSdk.ConfigCallback {
                override fun onSuccess(config: OfferwallConfig) {
                    val raw = getLastRawConfigResponse()
                    sendMessageToUnity("OnConfigFetched", raw ?: "")
                }

                override fun onError(message: String) {
                    sendMessageToUnity("OnConfigFetchFailed", message)
                }
            }
        )
    }

    /**
     * Get config request preview (for debugging).
     * Returns a JSON string with the request payload that would be sent, or "{}" on error.
     */
    @JvmStatic
    fun getConfigRequestPreview(clientId: String, appId: String? = null): String {
        return try {
            // Returns "{}" when the preview throws, for example when no activity is available for
            // the context.
            OfferwallSdk.getConfigRequestPreview(getAppContext(), clientId, appId)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting config request preview", e)
            "{}"
        }
    }

    /**
     * This is the only path to Unity. Every payload is a string because UnitySendMessage accepts
     * only strings.
     */
    private fun sendMessageToUnity(methodName: String, message: String) {
        val gameObject = unityCallbackGameObject
        // When no GameObject name is set, messages are dropped with a warning and not queued, so
        // events before initialize or after onDestroy are lost.
        if (!gameObject.isNullOrEmpty()) {
            try {
                // Unity delivers the call to a method with this name on the named GameObject.
                // Exceptions thrown here are logged and not rethrown.
                UnityPlayer.UnitySendMessage(gameObject, methodName, message)
                Log.d(TAG, "Sent message to Unity: $methodName")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending message to Unity: $methodName", e)
            }
        } else {
            Log.w(TAG, "Cannot send message '$methodName': no Unity GameObject configured")
        }
    }

    /**
     * Forward lifecycle events from Unity to the underlying OfferwallSdk.
     */
    @JvmStatic
    fun onResume() {
        Log.d(TAG, "onResume")
        // Lifecycle calls pass the current activity, and a failure, including a missing activity,
        // is only logged.
        runCatching { OfferwallSdk.onResume(getUnityActivity()) }
            .onFailure { Log.e(TAG, "Error forwarding onResume to OfferwallSdk", it) }
    }

    @JvmStatic
    fun onPause() {
        Log.d(TAG, "onPause")
        runCatching { OfferwallSdk.onPause(getUnityActivity()) }
            .onFailure { Log.e(TAG, "Error forwarding onPause to OfferwallSdk", it) }
    }

    @JvmStatic
    fun onDestroy() {
        // Only the callback name is cleared, and SDK and antifraud state stay as they are. A later
        // initialize restores messaging.
        Log.d(TAG, "onDestroy")
        // Clear the Unity callback GameObject reference
        unityCallbackGameObject = null
    }
    
    // ==================== Antifraud APIs ====================
    
    // Store antifraud instance via reflection to avoid compile-time dependency
    @Volatile
    private var antifraudInstance: Any? = null
    @Volatile
    private var antifraudConfigured: Boolean = false
    
    /**
     * The classes are named by string, so this bridge has no compile-time dependency on the
     * antifraud module, and their presence is checked at runtime.
     */
    private const val ANTIFRAUD_CLASS = "com.ellavex.antifraud.EllavexAntifraud"
    private const val PARSER_CLASS = "com.ellavex.antifraud.SafetyConfigParser"
    
    /**
     * Check if antifraud module is available
     */
    @JvmStatic
    fun isAntifraudAvailable(): Boolean {
        return try {
            // Only ClassNotFoundException maps to false, which means the module is not on the
            // classpath.
            Class.forName(ANTIFRAUD_CLASS)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
    
    /**
     * Initialize the antifraud module
     */
    @JvmStatic
    fun initializeAntifraud(): Boolean {
        if (!isAntifraudAvailable()) {
            Log.d(TAG, "Antifraud module not available")
            return false
        }
        
        return try {
            val clazz = Class.forName(ANTIFRAUD_CLASS)
            // Calls a static initialize(Context) with the application context. Whatever it returns
            // becomes the receiver for every later reflective call, and calling again replaces it.
            val initializeMethod = clazz.getMethod("initialize", Context::class.java)
            antifraudInstance = initializeMethod.invoke(null, getAppContext())
            Log.i(TAG, "EllavexAntifraud initialized successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize antifraud", e)
            false
        }
    }
    
    /**
     * Configure antifraud from a config JSON string
     * @param rawConfigJson The raw config JSON string
     * @param appId Optional app ID for tracking
     * @param apiKey Optional API key for tracking
     */
    @JvmStatic
    fun configureAntifraud(
        rawConfigJson: String?,
        appId: String?,
        apiKey: String?
    ): Boolean {
        // initializeAntifraud must have stored an instance first, otherwise configuration is
        // refused.
        if (!isAntifraudAvailable() || antifraudInstance == null) {
            Log.d(TAG, "Antifraud not available or not initialized")
            return false
        }
        
        if (rawConfigJson.isNullOrBlank()) {
            Log.w(TAG, "No raw config JSON provided for antifraud")
            return false
        }
        
        return try {
            val parserClazz = Class.forName(PARSER_CLASS)
            // The Kotlin object singleton is read from its INSTANCE field and used as the receiver
            // for the reflective call.
            val parserInstance = parserClazz.getDeclaredField("INSTANCE").get(null)
            // Looked up with JSONObject as the parameter type, which matches
            // extractFromAppConfig(JSONObject?).
            val extractMethod = parserClazz.getMethod("extractFromAppConfig", JSONObject::class.java)
            
            val configJson = JSONObject(rawConfigJson)
            
            // Check if safety namespace exists
            val hasSafety = configJson.optJSONObject("safety") != null
            // Checked up front, so a missing block returns false and clears antifraudConfigured.
            // Otherwise the module would be configured with the disabled config the parser
            // returns.
            if (!hasSafety) {
                Log.w(TAG, "Missing 'safety' block in config - antifraud disabled")
                antifraudConfigured = false
                return false
            }
            
            val config = extractMethod.invoke(parserInstance, configJson)
            
            // Configure the SDK
            val antifraudClazz = Class.forName(ANTIFRAUD_CLASS)
            // getMethod matches only a configure method whose declared parameter type is exactly
            // the runtime class of the parsed config.
            val configureMethod = antifraudClazz.getMethod("configure", config!!.javaClass)
            configureMethod.invoke(antifraudInstance, config)
            
            // Configure tracking telemetry
            val resolvedApiKey = apiKey?.takeIf { it.isNotBlank() }
                ?: runCatching { resolveEllavexApiKey()?.trim() }.getOrNull()
            
            // An explicit non-blank apiKey wins, and the resolved key is used otherwise. Without
            // either, configuration still succeeds but telemetry is not set up.
            if (!resolvedApiKey.isNullOrBlank()) {
                // A missing or blank appId falls back to the app's package name.
                val resolvedAppId = appId?.takeIf { it.isNotBlank() } ?: getAppContext().packageName
                val configureTrackingMethod = antifraudClazz.getMethod(
                    "configureTracking",
                    String::class.java,
                    String::class.java
                )
                configureTrackingMethod.invoke(antifraudInstance, resolvedAppId, resolvedApiKey)
            } else {
                Log.w(TAG, "Antifraud tracking not configured: missing apiKey")
            }
            
            // Marked as configured even when tracking was skipped above.
            antifraudConfigured = true
            Log.i(TAG, "Antifraud configured from safety block")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to configure antifraud", e)
            antifraudConfigured = false
            false
        }
    }
    
    /**
     * Check if antifraud is enabled
     */
    @JvmStatic
    fun isAntifraudEnabled(): Boolean {
        // All three preconditions must hold, and then the instance's own isEnabled decides. A
        // return value that is not a Boolean counts as false.
        if (!isAntifraudAvailable() || antifraudInstance == null || !antifraudConfigured) {
            return false
        }
        
        return try {
            val clazz = Class.forName(ANTIFRAUD_CLASS)
            val method = clazz.getMethod("isEnabled")
            method.invoke(antifraudInstance) as? Boolean ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check if antifraud is enabled", e)
            false
        }
    }
    
    /**
     * Validate an ad request without executing
     * Calls validateAdRequest(adSpace) with a null MotionEvent.
     * Returns JSON string of the validation result, or a fail-open JSON when not available
     */
    @JvmStatic
    fun validateAntifraudRequest(adSpace: String): String {
        // Without the module or an instance, the call fails open with valid:true and
        // available:false.
        if (!isAntifraudAvailable() || antifraudInstance == null) {
            return "{\"valid\":true,\"available\":false}"
        }
        
        return try {
            val clazz = Class.forName(ANTIFRAUD_CLASS)
            val validateMethod = clazz.getMethod(
                "validateAdRequest", 
                String::class.java, 
                MotionEvent::class.java
            )
            // No touch event is available from Unity here, so null is passed for the MotionEvent.
            val result = validateMethod.invoke(antifraudInstance, adSpace, null)
            
            // Convert result to JSON
            if (result != null) {
                val resultClazz = result.javaClass
                // These hard casts throw when a return type differs, and the catch below then
                // yields a fail-open reply with an error.
                val isValid = resultClazz.getMethod("isValid").invoke(result) as Boolean
                val riskScore = resultClazz.getMethod("getRiskScore").invoke(result) as Float
                val recommendedActionEnum = resultClazz.getMethod("getRecommendedAction").invoke(result)
                // Calling name() reflectively on the enum value gives the constant's name as a
                // string.
                val recommendedAction = recommendedActionEnum.javaClass.getMethod("name").invoke(recommendedActionEnum) as String
                
                // Extract issues
                val issuesList = resultClazz.getMethod("getIssues").invoke(result) as List<*>
                val issuesArray = JSONArray()
                // Issues whose getCode call fails or does not return a String are skipped
                // silently, so the array lists only readable codes.
                issuesList.forEach { issue ->
                    try {
                        val issueClass = issue?.javaClass
                        val getCode = issueClass?.getMethod("getCode")
                        val code = getCode?.invoke(issue) as? String
                        if (code != null) issuesArray.put(code)
                    } catch (_: Exception) { }
                }
                
                JSONObject().apply {
                    put("valid", isValid)
                    put("available", true)
                    put("riskScore", riskScore)
                    put("recommendedAction", recommendedAction)
                    put("issues", issuesArray)
                }.toString()
            } else {
                "{\"valid\":true,\"error\":\"null_result\"}"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to validate antifraud request", e)
            // Failures fail open with valid:true. e.message.toString() gives the text "null" when
            // the exception has no message.
            JSONObject().apply {
                put("valid", true)
                put("error", e.message.toString())
            }.toString()
        }
    }
    
    /**
     * Get antifraud debug info
     */
    @JvmStatic
    fun getAntifraudDebugInfo(): String {
        return try {
            val available = isAntifraudAvailable()
            // "initialized" shows only whether an instance was stored, not whether it was
            // configured.
            val instance = antifraudInstance != null
            
            JSONObject().apply {
                put("available", available)
                put("initialized", instance)
                put("configured", antifraudConfigured)
                // isAntifraudEnabled catches its own reflective failures and returns false, so
                // this field never causes the error branch.
                put("enabled", isAntifraudEnabled())
            }.toString()
        } catch (e: Exception) {
            JSONObject().put("error", e.message.toString()).toString()
        }
    }

    /**
     * Execute the antifraud action asynchronously and send the verdict to Unity as JSON string.
     * If antifraud is disabled, allow by default and report enabled=false.
     */
    @JvmStatic
    @JvmOverloads
    fun executeAntifraudAction(
        requestId: String,
        adSpace: String?,
        telemetryJson: String? = null
    ) {
        // A blank request ID becomes "unknown" and a null ad space becomes "", so every reply
        // carries both fields for matching in C#.
        val safeRequestId = if (requestId.isBlank()) "unknown" else requestId
        val safeAdSpace = adSpace ?: ""

        // When antifraud is off, the reply is sent at once on the calling thread, with allow:true
        // and enabled:false.
        if (!isAntifraudEnabled() || antifraudInstance == null) {
            val json = JSONObject().apply {
                put("requestId", safeRequestId)
                put("adSpace", safeAdSpace)
                put("allow", true)
                put("enabled", false)
                put("reason", "antifraud_disabled")
            }.toString()
            sendMessageToUnity("OnAntifraudActionResult", json)
            return
        }

        // Each call launches in a fresh scope on the Default dispatcher, so the verdict is sent
        // from a background thread after this method has returned.
        CoroutineScope(Dispatchers.Default).launch {
            val result = try {
                val clazz = Class.forName(ANTIFRAUD_CLASS)
                val validateWithTelemetryMethod = clazz.getMethod(
                    "validateAdRequestWithTelemetry",
                    String::class.java,
                    MotionEvent::class.java,
                    String::class.java
                )
                // If validation returns null, return@launch sends an allow:true reply with reason
                // "null_validation_result" and ends the coroutine before the final send.
                val validationResult = validateWithTelemetryMethod.invoke(
                    antifraudInstance,
                    safeAdSpace,
                    null,
                    telemetryJson
                ) ?: run {
                    return@launch sendMessageToUnity(
                        "OnAntifraudActionResult",
                        JSONObject().apply {
                            put("requestId", safeRequestId)
                            put("adSpace", safeAdSpace)
                            put("allow", true)
                            put("enabled", true)
                            put("reason", "null_validation_result")
                        }.toString()
                    )
                }

                // Suspends until executeAction finishes, and its Boolean becomes the "allow"
                // field.
                val allow = executeAntifraudActionSuspend(clazz, validationResult, safeAdSpace)

                val resultClazz = validationResult.javaClass

                // Each extra field is read in its own runCatching, so one failing accessor leaves
                // out only that field. The Float is widened, so 0.8f appears in the JSON as
                // 0.800000011920929.
                val riskScore = runCatching {
                    (resultClazz.getMethod("getRiskScore").invoke(validationResult) as Float).toDouble()
                }.getOrNull()

                val recommendedAction = runCatching {
                    val enumObj = resultClazz.getMethod("getRecommendedAction").invoke(validationResult)
                    enumObj?.javaClass?.getMethod("name")?.invoke(enumObj) as? String
                }.getOrNull()

                val issuesArray = runCatching {
                    val issuesList = resultClazz.getMethod("getIssues").invoke(validationResult) as List<*>
                    JSONArray().apply {
                        issuesList.forEach { issue ->
                            runCatching {
                                val code = issue?.javaClass
                                    ?.getMethod("getCode")
                                    ?.invoke(issue) as? String
                                if (code != null) put(code)
                            }
                        }
                    }
                }.getOrNull()

                // Optional fields are added only when they were read successfully, so Unity has to
                // treat riskScore, recommendedAction and issues as possibly absent.
                JSONObject().apply {
                    put("requestId", safeRequestId)
                    put("adSpace", safeAdSpace)
                    put("allow", allow)
                    put("enabled", true)
                    if (riskScore != null) put("riskScore", riskScore)
                    if (!recommendedAction.isNullOrBlank()) put("recommendedAction", recommendedAction)
                    if (issuesArray != null) put("issues", issuesArray)
                }.toString()
            } catch (e: Exception) {
                // Any exception fails open with allow:true. Exceptions from reflective calls
                // arrive wrapped in InvocationTargetException, whose message is often null, and
                // then its class name is sent instead.
                Log.e(TAG, "Failed to execute antifraud action", e)
                JSONObject().apply {
                    put("requestId", safeRequestId)
                    put("adSpace", safeAdSpace)
                    put("allow", true) // fail-open
                    put("enabled", true)
                    put("error", e.message ?: e.javaClass.simpleName)
                }.toString()
            }

            // The success reply and the exception reply both leave through this one send.
            sendMessageToUnity("OnAntifraudActionResult", result)
        }
    }

    /**
     * Calls the Kotlin suspend function executeAction through reflection by passing this
     * coroutine's continuation as the last argument, which is how a suspend function looks from
     * Java.
     */
    private suspend fun executeAntifraudActionSuspend(
        antifraudClass: Class<*>,
        validationResult: Any,
        adSpace: String
    ): Boolean = suspendCancellableCoroutine { cont ->
        val method = antifraudClass.declaredMethods.firstOrNull {
            // The method is matched by name and by five parameters, four declared ones plus the
            // continuation. declaredMethods includes non-public methods, which is why isAccessible
            // is set below. If nothing matches, the exception thrown here reaches the caller's
            // catch and produces a fail-open reply.
            it.name == "executeAction" && it.parameterTypes.size == 5
        } ?: throw NoSuchMethodException("executeAction(ValidationResult, String, Function0, Function0, Continuation) not found")

        try {
            method.isAccessible = true
            // Null is passed for both function parameters, so no content or user-choice callback
            // is supplied.
            val result = method.invoke(
                antifraudInstance,
                validationResult,
                adSpace,
                null, // showContent
                null, // userChoice
                cont
            )
            // The suspend function either returns COROUTINE_SUSPENDED and later resumes cont
            // itself, or returns its result directly. Only the direct case resumes here, so cont
            // is never resumed twice.
            if (result !== COROUTINE_SUSPENDED) {
                cont.resume(result as Boolean)
            }
        } catch (e: Exception) {
            // Exceptions from the synchronous part of the call fail the coroutine, and
            // executeAntifraudAction's catch receives them.
            cont.resumeWithException(e)
        }
    }
}
