package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request wrapper for antifraud events batch
 */
@JsonClass(generateAdapter = true)
data class TrackAntifraudRequest(
    @Json(name = "app_id")
    val appId: String,

    @Json(name = "events")
    val events: List<AntifraudEvent>
)
