package com.example.offerwallsdk

import android.content.Context
import android.os.Looper
import android.util.Log
import com.example.offerwallsdk.internal.ConfigRequest
import com.example.offerwallsdk.internal.OfferwallEventMetadata
import com.example.offerwallsdk.internal.SupabaseEnvironment
import com.example.offerwallsdk.internal.getEnvironment as getSupabaseEnvironment
import com.example.offerwallsdk.internal.setEnvironment as setSupabaseEnvironment
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import org.json.JSONArray
import org.json.JSONObject

object OfferwallSdk {
    private const val TAG = "OfferwallSDK"
    private const val PREFS_NAME = "offerwall_sdk_prefs"
    private const val KEY_EXPERIMENT_OVERRIDES = "experiment_overrides"
    private const val KEY_EXPERIMENT_OVERRIDE_IDS = "experiment_override_ids"
    @Volatile
    private var antifraudConfigured: Boolean = false
    @Volatile
    private var antifraudInstance: Any? = null
    @Volatile
    private var applicationContext: Context? = null
    @Volatile
    private var ellavexApiKeyOverride: String? = null
    @Volatile
    private var cachedXifa: String? = null
    @Volatile
    private var publisherUserId: String? = null
    @Volatile
    private var lastKnownCountry: String? = null
    @Volatile
    private var lastKnownSdkVersion: String? = "0.1.0-beta".ifBlank { null }
    @Volatile
    private var lastKnownAppVersion: String? = null
    @Volatile
    private var lastKnownAppId: String? = null
    @Volatile
    private var currentPlacement: String? = null
    @Volatile
    private var currentUserId: String? = null
    @Volatile
    internal var currentLifecycleId: Int = 0
    @Volatile
    private var lifecycleIdFromAvailability: Boolean = false
    private var lastRawConfigResponse: String? = null
    private val deviceModel: String = android.os.Build.MODEL ?: "unknown"
    private val osVersion: String = "${android.os.Build.VERSION.RELEASE ?: "unknown"} (SDK ${android.os.Build.VERSION.SDK_INT})"
    private val configRequestJsonAdapter: JsonAdapter<ConfigRequest> by lazy {
        Moshi.Builder().build().adapter(ConfigRequest::class.java)
    }

    @Volatile
    private var lastResolvedSegment: String? = null
    @Volatile
    private var lastExperimentAssignments: List<ExperimentAssignment> = emptyList()
    @Volatile
    private var experimentOverrides: Map<String, String> = emptyMap()
    @Volatile
    private var experimentOverrideIds: Map<String, String> = emptyMap()

    fun setEllavexApiKey(apiKey: String) {
        ellavexApiKeyOverride = apiKey.trim()
        // A blank key is still stored as the override after trimming, but the event pusher is only
        // reset for a non-blank key.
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
        setSupabaseEnvironment(environment)
        Log.i(TAG, "Backend environment changed to ${environment.name}")
    }

    /** Return the currently selected backend environment. */
    fun getEnvironment(): SupabaseEnvironment = getSupabaseEnvironment()

    internal fun postToMain(block: () -> Unit) {
        // On the main thread the block runs synchronously; from any other thread it is queued and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            getMainHandler().post(block)
        }
    }

    /**
     * The flag is true only after a full configure attempt succeeds. A missing instance or an
     * empty raw config resets it to false, so it always reflects the latest attempt.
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

        // The antifraud classes are resolved by name. If the library is absent, or parsing or
        // configure fails, the exception is caught here and logged instead of thrown.
        val error = runCatching {
            val parserClass = Class.forName("com.ellavex.antifraud.SafetyConfigParser")
            val parserInstance = parserClass.getDeclaredField("INSTANCE").get(null)
            val extractMethod = parserClass.getMethod("extractFromAppConfig", JSONObject::class.java)
            val settings = extractMethod.invoke(parserInstance, JSONObject(rawConfig))
            val antifraudClass = Class.forName("com.ellavex.antifraud.EllavexAntifraud")
            // configure is looked up by the runtime class of settings. A null result from
            // extractFromAppConfig throws here and counts as a failure.
            antifraudClass.getMethod("configure", settings!!.javaClass).invoke(instance, settings)
        }.exceptionOrNull()

        if (error != null) {
            Log.w(TAG, "Failed to configure antifraud from raw config", error)
        }
        antifraudConfigured = error == null
    }

    /**
     * Returns null unless configure succeeded, an instance exists and antifraud reports itself
     * available. A null or blank ad space is passed on as "".
     */
    private fun evaluateAntifraudDecision(adSpace: String?): JSONObject? {
        if (!antifraudConfigured) return null
        val instance = antifraudInstance ?: return null
        if (!isAntifraudAvailable()) return null

        val boundedAdSpace = adSpace?.trim()?.takeIf { it.isNotBlank() } ?: ""

        return runCatching {
            val cls = Class.forName("com.ellavex.antifraud.EllavexAntifraud")
            // set user/install ids if the SDK supports it; otherwise silently ignore
            runCatching {
                val m = cls.getMethod("setUserId", String::class.java)
                val userId = getPublisherUserId()?.takeIf { it.isNotBlank() }
                if (userId != null) m.invoke(instance, userId) else applicationContext?.let { m.invoke(instance, getXifa(it)) }
            }
            runCatching {
                val m2 = cls.getMethod("setInstallId", String::class.java)
                applicationContext?.let { m2.invoke(instance, getXifa(it)) }
            }
            // A non-String or blank result yields null. Invalid JSON throws, and the outer
            // runCatching turns that into null as well.
            val decisionJson = cls.getMethod("evaluateShowDecision", String::class.java).invoke(instance, boundedAdSpace) as? String
            val jsonObject = decisionJson?.takeIf { it.isNotBlank() }?.let(::JSONObject)
            jsonObject
        }.getOrNull()
    }

    /**
     * Converts org.json values recursively and maps JSONObject.NULL to null. For example,
     * {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
     */
    private fun jsonToAny(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> (0 until value.length()).map { jsonToAny(value.opt(it)) }
        else -> value
    }

    private fun jsonToMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> jsonToAny(json.opt(key)) }

    /**
     * If resolving the xifa fails, the field is null rather than the metadata build failing. The
     * lifecycle id is sent only when it came from availability and is non-zero.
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
        placement = currentPlacement,
        userId = currentUserId,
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
        // Null, empty or whitespace-only input becomes "Default". For example, " B " is stored as
        // "B".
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
        // An empty list clears the cache, so assignments from an earlier response never persist.
        if (rawExperiments.isEmpty()) {
            clearLastExperimentAssignments()
            Log.d(TAG, "No experiment assignments present in backend response")
            return
        }

        // Entries whose normalization throws are dropped individually and logged with their index.
        // The remaining entries are kept.
        val normalized = rawExperiments.mapIndexedNotNull { index, payload ->
            runCatching { normalizeExperimentAssignment(index, payload) }
                .onFailure { error ->
                    Log.w(TAG, "Ignoring experiment payload at index $index: ${error.message}")
                }
                .getOrNull()
        }

        // If every entry failed, the cache is cleared rather than leaving the previous assignments
        // in place.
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
        // This is a no-op unless the debug panel is enabled and an application context is known.
        if (!isDebugPanelEnabled()) return
        val context = applicationContext ?: return

        // A null or blank group removes the override and its stored id.
        if (!group.isNullOrBlank()) {
            experimentOverrides = experimentOverrides + (experimentName to group)

            // Extract experiment_id from the raw payload.
            val assignment = lastExperimentAssignments.firstOrNull {
                // Matching is case-insensitive, but both maps are keyed by experimentName exactly
                // as passed in.
                it.name.equals(experimentName, ignoreCase = true)
            }
            if (assignment != null) {
                // The id is taken from the first key present among experiment_id, id and
                // experimentId. If none is present, it falls back to the experiment name.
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
        // Writing null for an empty map removes the key, as SharedPreferences treats
        // putString(key, null) as a remove.
        sharedPreferences.edit().putString(KEY_EXPERIMENT_OVERRIDES, if (overridesStr.isEmpty()) null else "{$overridesStr}").apply()

        val idsStr = experimentOverrideIds.entries.joinToString(",") { "\"${it.key}\":\"${it.value}\"" }
        sharedPreferences.edit().putString(KEY_EXPERIMENT_OVERRIDE_IDS, if (idsStr.isNotEmpty()) "{$idsStr}" else null).apply()

        Log.d(TAG, "Experiment override updated: $experimentName -> ${group ?: "cleared"}")
        sendDebugExperimentOverrides()
        sendDebugEvent("experiment_override_changed", "SDK", mapOf("experiment" to experimentName, "group" to (group ?: "cleared")))
    }

    /** Clears all experiment overrides. */
    fun clearExperimentOverrides() {
        if (!isDebugPanelEnabled()) return
        val context = applicationContext ?: return
        experimentOverrides = emptyMap()
        experimentOverrideIds = emptyMap()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_EXPERIMENT_OVERRIDES).apply()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_EXPERIMENT_OVERRIDE_IDS).apply()
        Log.d(TAG, "All experiment overrides cleared")
    }


}
