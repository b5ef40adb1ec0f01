package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Configuration for touch validation
 */
@JsonClass(generateAdapter = true)
data class TouchValidationConfig(
    @Json(name = "min_pressure")
    val minPressure: Float = 0.05f,

    @Json(name = "max_pressure")
    val maxPressure: Float = 1.0f,

    @Json(name = "min_size")
    val minSize: Float = 0.02f,

    @Json(name = "detect_synthetic")
    val detectSynthetic: Boolean = true,

    @Json(name = "block_accessibility_service")
    val blockAccessibilityService: Boolean = false
)
