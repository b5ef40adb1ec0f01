/*
 * Moshi model for one ad-space override; absent fields default to enabled true and an empty
 * waterfall.
 */
package com.example.offerwallsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdSpaceOverrideRaw(
    @Json(name = "enabled") val enabled: Boolean = true,
    @Json(name = "waterfall") val waterfall: List<ProviderConfig> = emptyList()
)
