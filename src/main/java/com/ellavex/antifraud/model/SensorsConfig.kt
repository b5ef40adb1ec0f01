package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Holds Moshi-parsed accelerometer settings; missing keys default to enabled with a 2.5 threshold.
 */
@JsonClass(generateAdapter = true)
data class SensorsConfig(
    @Json(name = "accelerometer_enabled")
    val accelerometerEnabled: Boolean = true,

    @Json(name = "accelerometer_threshold")
    val accelerometerThreshold: Float = 2.5f
)
