/*
 * Holds the sensor validation settings parsed by Moshi, where a missing key takes its default:
 * both sensors, spoofing detection on, thresholds 0.05 and 2.5.
 */
package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SensorValidationConfig(
    @Json(name = "enabled")
    val enabled: Boolean = true,

    @Json(name = "sensors")
    val sensors: List<String> = listOf("accelerometer", "gyroscope"),

    @Json(name = "spoofing_detection")
    val spoofingDetection: Boolean = true,

    @Json(name = "variance_threshold")
    val varianceThreshold: Float = 0.05f,

    @Json(name = "motion_threshold")
    val motionThreshold: Float = 2.5f
)
