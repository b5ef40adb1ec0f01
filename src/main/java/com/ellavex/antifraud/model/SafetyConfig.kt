/*
 * Holds the safety settings, which Moshi reads from JSON through a generated adapter that maps
 * each snake_case key to its property. Missing keys take the constructor defaults. The per-check
 * sections and sensors stay null when absent, while defaultPolicy and adSpaces fall back to a
 * default object and an empty map.
 */
package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Safety configuration
 */
@JsonClass(generateAdapter = true)
data class SafetyConfig(
    @Json(name = "enabled")
    val enabled: Boolean = false,

/**
 * Configuration version
 */
    @Json(name = "version")
    val version: String = "1.0",

/**
 * Configuration for specific safety check types
 */
    @Json(name = "device_integrity")
    val deviceIntegrity: DeviceIntegrityConfig? = null,

    @Json(name = "touch_validation")
    val touchValidation: TouchValidationConfig? = null,

    @Json(name = "sensor_validation")
    val sensorValidation: SensorValidationConfig? = null,

    @Json(name = "behavioral_analysis")
    val behavioralAnalysis: BehavioralAnalysisConfig? = null,

/**
 * Default policy
 */
    @Json(name = "default_policy")
    val defaultPolicy: DefaultPolicy = DefaultPolicy(),

/**
 * Per ad space overrides
 */
    @Json(name = "ad_spaces")
    val adSpaces: Map<String, AdSpaceOverride> = emptyMap(),

/**
 * Sensor configuration
 */
    @Json(name = "sensors")
    val sensors: SensorsConfig? = null
) {
    companion object {
        /**
         * Since enabled already defaults to false, this equals SafetyConfig() with every other
         * field at its default.
         */
        val DISABLED = SafetyConfig(enabled = false)
    }
}
