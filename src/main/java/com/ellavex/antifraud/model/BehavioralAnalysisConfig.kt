package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Behavioral analysis configuration
 */
@JsonClass(generateAdapter = true)
data class BehavioralAnalysisConfig(
    @Json(name = "enabled")
    val enabled: Boolean = true,
    @Json(name = "min_time_since_install_ms")
    val minTimeSinceInstallMs: Long = 60000,
    @Json(name = "min_time_in_app_before_ad_ms")
    val minTimeInAppBeforeAdMs: Long = 5000,
    @Json(name = "max_ad_request_rate")
    val maxAdRequestRate: Float = 0.5f,
    @Json(name = "risk_score_threshold")
    val riskScoreThreshold: Float = 0.7f
)
