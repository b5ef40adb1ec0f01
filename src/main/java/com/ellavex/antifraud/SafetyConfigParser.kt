/*
 * Turns a JSON "safety" block into a SafetyConfig, and falls back to SafetyConfig.DISABLED
 * whenever the input is null or blank or throws while it is read. The JSONObject overload of parse
 * does the real work. The String overload and extractFromAppConfig only unwrap their input and
 * hand it to that overload. Each sub-block goes through its own private helper, which fills every
 * missing field with a hard-coded default. An absent sub-block gives null, except that the default
 * policy becomes DefaultPolicy() and the ad spaces become an empty map. The object keeps no state,
 * so its methods can be called in any order and from any thread.
 */
package com.ellavex.antifraud

import android.util.Log
import com.ellavex.antifraud.model.AdSpaceOverride
import com.ellavex.antifraud.model.BehavioralAnalysisConfig
import com.ellavex.antifraud.model.DefaultPolicy
import com.ellavex.antifraud.model.DeviceIntegrityConfig
import com.ellavex.antifraud.model.SafetyConfig
import com.ellavex.antifraud.model.SensorValidationConfig
import com.ellavex.antifraud.model.SensorsConfig
import com.ellavex.antifraud.model.TouchValidationConfig
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the "safety" block from app_config JSON into a SafetyConfig object.
 */
object SafetyConfigParser {

    private const val TAG = "SafetyConfigParser"

    /**
     * Parse the safety configuration from a "safety" block.
     */
    @JvmStatic
    fun parse(json: JSONObject?): SafetyConfig {
        // A null block gives DISABLED rather than a config built from defaults, so an absent block
        // never switches any checks on.
        if (json == null) {
            Log.d(TAG, "No safety configuration provided")
            return SafetyConfig.DISABLED
        }

        // If any helper throws while the config is built, the whole result becomes DISABLED and no
        // partial config is returned. "enabled" defaults to false, so a block that lacks that key
        // still gives a disabled config, although its sub-configs are filled in.
        return try {
            SafetyConfig(
                enabled = json.optBoolean("enabled", false),
                version = json.optString("version", "1.0"),
                deviceIntegrity = parseDeviceIntegrity(json.optJSONObject("device_integrity")),
                touchValidation = parseTouchValidation(json.optJSONObject("touch_validation")),
                sensorValidation = parseSensorValidation(json.optJSONObject("sensor_validation")),
                behavioralAnalysis = parseBehavioralAnalysis(json.optJSONObject("behavioral_analysis")),
                defaultPolicy = parseDefaultPolicy(json.optJSONObject("default_policy")),
                adSpaces = parseAdSpaces(json.optJSONObject("ad_spaces")),
                sensors = parseSensors(json.optJSONObject("sensors"))
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing safety config", e)
            SafetyConfig.DISABLED
        }
    }

    /**
     * Parse from a JSON string.
     */
    @JvmStatic
    fun parse(jsonString: String?): SafetyConfig {
        // Null, empty and whitespace-only strings go straight to DISABLED without any attempt to
        // parse them.
        if (jsonString.isNullOrBlank()) {
            return SafetyConfig.DISABLED
        }
        // The JSONObject constructor throws on malformed text, and that exception is caught here
        // and turned into DISABLED.
        return try {
            parse(JSONObject(jsonString))
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing safety JSON string", e)
            SafetyConfig.DISABLED
        }
    }

    /**
     * Extract and parse safety config from full app_config response.
     */
    @JvmStatic
    fun extractFromAppConfig(appConfigJson: JSONObject?): SafetyConfig {
        if (appConfigJson == null) {
            return SafetyConfig.DISABLED
        }
        // optJSONObject gives null when "safety" is missing or is not an object, and
        // parse(JSONObject?) then turns that null into DISABLED.
        val safetyBlock = appConfigJson.optJSONObject("safety")
        return parse(safetyBlock)
    }

    private fun parseDeviceIntegrity(json: JSONObject?): DeviceIntegrityConfig? {
        if (json == null) return null
        // Whether the key is present decides the result, not what it holds. An explicit
        // "allowed_install_sources" that is empty, is not an array or holds only blank strings
        // gives an empty list. A missing key gives the three default installer package names.
        val allowedSources = if (json.has("allowed_install_sources")) {
            parseStringList(json.optJSONArray("allowed_install_sources"))
        } else {
            listOf("com.android.vending", "com.amazon.venezia", "com.sec.android.app.samsungapps")
        }
        // All three block flags default to true, so an empty "device_integrity" object switches on
        // every integrity check.
        return DeviceIntegrityConfig(
            blockRooted = json.optBoolean("block_rooted", true),
            blockEmulators = json.optBoolean("block_emulators", true),
            blockTampered = json.optBoolean("block_tampered", true),
            allowedInstallSources = allowedSources
        )
    }

    private fun parseTouchValidation(json: JSONObject?): TouchValidationConfig? {
        if (json == null) return null
        // Values are read as doubles and narrowed to Float. The defaults are a pressure window of
        // 0.05 to 1.0, a minimum size of 0.02, synthetic detection on and accessibility blocking
        // off.
        return TouchValidationConfig(
            minPressure = json.optDouble("min_pressure", 0.05).toFloat(),
            maxPressure = json.optDouble("max_pressure", 1.0).toFloat(),
            minSize = json.optDouble("min_size", 0.02).toFloat(),
            detectSynthetic = json.optBoolean("detect_synthetic", true),
            blockAccessibilityService = json.optBoolean("block_accessibility_service", false)
        )
    }

    private fun parseSensorValidation(json: JSONObject?): SensorValidationConfig? {
        if (json == null) return null
        val enabled = json.optBoolean("enabled", true)
        val sensors = parseStringList(json.optJSONArray("sensors"))
        // An empty or missing "sensors" array falls back to accelerometer and gyroscope, so this
        // list is never empty. The install-source list behaves differently.
        val sensorNames = if (sensors.isNotEmpty()) sensors else listOf("accelerometer", "gyroscope")

        return SensorValidationConfig(
            enabled = enabled,
            sensors = sensorNames,
            spoofingDetection = json.optBoolean("spoofing_detection", true),
            varianceThreshold = json.optDouble("variance_threshold", 0.05).toFloat(),
            motionThreshold = json.optDouble("motion_threshold", 2.5).toFloat()
        )
    }

    private fun parseBehavioralAnalysis(json: JSONObject?): BehavioralAnalysisConfig? {
        if (json == null) return null
        // Durations stay as Long milliseconds. The defaults are 60000 (one minute) since install
        // and 5000 (five seconds) in the app before an ad. The request rate defaults to 0.5 and
        // the risk threshold to 0.7.
        return BehavioralAnalysisConfig(
            enabled = json.optBoolean("enabled", true),
            minTimeSinceInstallMs = json.optLong("min_time_since_install_ms", 60000L),
            minTimeInAppBeforeAdMs = json.optLong("min_time_in_app_before_ad_ms", 5000L),
            maxAdRequestRate = json.optDouble("max_ad_request_rate", 0.5).toFloat(),
            riskScoreThreshold = json.optDouble("risk_score_threshold", 0.7).toFloat()
        )
    }

    private fun parseDefaultPolicy(json: JSONObject?): DefaultPolicy {
        // A missing block still gives a DefaultPolicy built from its own constructor defaults, so
        // the config always carries a non-null policy.
        if (json == null) return DefaultPolicy()
        // optInt truncates fractions, so "cooldown_ms": 800.9 gives 800. "action" is taken as free
        // text, defaults to "BUFFER" and is not checked against any set of values here.
        return DefaultPolicy(
            cooldownMs = json.optInt("cooldown_ms", 800),
            frenzyTapThreshold = json.optInt("frenzy_tap_threshold", 5),
            motionSensitivityEnabled = json.optBoolean("motion_sensitivity_enabled", true),
            motionSensitivityThreshold = json.optDouble("motion_sensitivity_threshold", 2.5).toFloat(),
            action = json.optString("action", "BUFFER"),
            bufferDurationMs = json.optInt("buffer_duration_ms", 800),
            showLoadingSpinner = json.optBoolean("show_loading_spinner", true),
            riskScoreThreshold = json.optDouble("risk_score_threshold", 0.7).toFloat()
        )
    }

    private fun parseAdSpaces(json: JSONObject?): Map<String, AdSpaceOverride> {
        if (json == null) return emptyMap()
        val map = mutableMapOf<String, AdSpaceOverride>()
        // Each key names an ad space, and entries whose value is not a JSON object are skipped by
        // the continue below.
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val obj = json.optJSONObject(key) ?: continue
            map[key] = AdSpaceOverride(
                enabled = obj.optBoolean("enabled", true),
                action = obj.optString("action").takeIf { it.isNotBlank() },
                riskScoreThreshold = if (obj.has("risk_score_threshold")) {
                    obj.optDouble("risk_score_threshold").toFloat()
                } else null
            )
        }
        return map
    }

    private fun parseSensors(json: JSONObject?): SensorsConfig? {
        if (json == null) return null
        // Only the accelerometer can be configured here. It is enabled by default with a threshold
        // of 2.5.
        return SensorsConfig(
            accelerometerEnabled = json.optBoolean("accelerometer_enabled", true),
            accelerometerThreshold = json.optDouble("accelerometer_threshold", 2.5).toFloat()
        )
    }

    private fun parseStringList(jsonArray: JSONArray?): List<String> {
        if (jsonArray == null) return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until jsonArray.length()) {
            // optString turns elements that are not strings into their text, so 3 becomes "3".
            // Blank values are dropped, which can make the list shorter than the array.
            val value = jsonArray.optString(i)
            if (value.isNotBlank()) {
                list.add(value)
            }
        }
        return list
    }
}
