/*
 * Moshi-decoded asset of a native ad: the asset_type key fills the required type, and every other
 * field is nullable and stays null when its key is absent.
 */
package com.ellavex.nativeads.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NativeAsset(
    @Json(name = "asset_type") val type: String,
    val value: String? = null,
    val url: String? = null,
    @Json(name = "url_value") val urlValue: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val number: Double? = null,
    @Json(name = "video_duration_ms") val videoDurationMs: Long? = null,
    @Json(name = "video_mime_type") val videoMimeType: String? = null,
)
