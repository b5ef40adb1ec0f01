/*
 * Moshi request body whose JSON keys are snake_case; only appId is required, and platform is
 * "android" unless a caller passes another value.
 */
package com.ellavex.nativeads.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class NativeAdRequest(
    @Json(name = "app_id") val appId: String,
    @Json(name = "placement_name") val placementName: String? = null,
    @Json(name = "ad_space_id") val adSpaceId: String? = null,
    @Json(name = "user_id") val userId: String? = null,
    @Json(name = "device_fingerprint") val deviceFingerprint: String? = null,
    @Json(name = "country") val country: String? = null,
    @Json(name = "platform") val platform: String = "android",
    @Json(name = "segment_ids") val segmentIds: List<String>? = null,
)
