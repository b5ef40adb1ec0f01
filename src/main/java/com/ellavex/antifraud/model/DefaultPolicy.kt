package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Default policy object
 */
@JsonClass(generateAdapter = true)
data class DefaultPolicy(
    @Json(name = "cooldown_ms")
    val cooldownMs: Int = 800,
    @Json(name = "frenzy_tap_threshold")
    val frenzyTapThreshold: Int = 5,
    @Json(name = "motion_sensitivity_enabled")
    val motionSensitivityEnabled: Boolean = true,
    @Json(name = "motion_sensitivity_threshold")
    val motionSensitivityThreshold: Float = 2.5f,
    @Json(name = "action")
    val action: String = "BUFFER",
    @Json(name = "buffer_duration_ms")
    val bufferDurationMs: Int = 800,
    @Json(name = "show_loading_spinner")
    val showLoadingSpinner: Boolean = true,
    @Json(name = "risk_score_threshold")
    val riskScoreThreshold: Float = 0.7f
)
