/*
 * Holds optional tracker URL strings for impression, viewability, click and video quartile events,
 * mapped from snake_case JSON keys. Any key missing from the JSON leaves its field null.
 */
package com.ellavex.nativeads.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventTrackers(
    val impression: String? = null,
    val viewable: String? = null,
    val click: String? = null,
    @Json(name = "video_start")
    val videoStart: String? = null,
    @Json(name = "video_25")
    val video25: String? = null,
    @Json(name = "video_50")
    val video50: String? = null,
    @Json(name = "video_75")
    val video75: String? = null,
    @Json(name = "video_complete")
    val videoComplete: String? = null,
)
