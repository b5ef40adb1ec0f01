package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Ad space specific override configuration
 */
@JsonClass(generateAdapter = true)
data class AdSpaceOverride(
    @Json(name = "enabled")
    val enabled: Boolean = true,
    @Json(name = "action")
    val action: String? = null,
    @Json(name = "risk_score_threshold")
    val riskScoreThreshold: Float? = null
)
