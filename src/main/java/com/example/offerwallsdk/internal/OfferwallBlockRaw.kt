/*
 * Moshi-parsed offerwall config: a default provider waterfall plus string-keyed ad space
 * overrides, both defaulting to empty.
 */
package com.example.offerwallsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OfferwallBlockRaw(
    @Json(name = "default_waterfall") val defaultWaterfall: List<ProviderConfig> = emptyList(),
    @Json(name = "ad_space_overrides") val adSpaceOverrides: Map<String, AdSpaceOverrideRaw> = emptyMap(),
)
