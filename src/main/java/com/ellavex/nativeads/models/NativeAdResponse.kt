/*
 * Parsed reply: a success flag plus an optional ad or error text.
 */
package com.ellavex.nativeads.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class NativeAdResponse(
    val success: Boolean,
    val ad: NativeAd? = null,
    val error: String? = null,
)
