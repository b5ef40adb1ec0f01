package com.example.offerwallsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response payload from the configuration endpoint.
 *
 * @property segment User segment
 * @property configurations List of provider configurations
 * @property offerwall Optional offerwall configuration block
 * @property safety Open map of safety/consent specific config
 * @property experiment Experiment config
 * @property abTest Experiment config under the "ab_test" key
 * @property experiments List of experiments
 * @property abTests List of experiments under the "ab_tests" key
 * @property debuggingStatus Whether debugging is enabled
 */
@JsonClass(generateAdapter = true)
data class ConfigResponse(
    @Json(name = "segment") val segment: String? = null,
    @Json(name = "configurations") val configurations: List<ProviderConfig> = emptyList(),
    @Json(name = "offerwall") val offerwall: OfferwallBlockRaw? = null,
    @Json(name = "safety") val safety: Map<String, Any>? = null,
    @Json(name = "experiment") val experiment: Map<String, Any>? = null,
    @Json(name = "ab_test") val abTest: Map<String, Any>? = null,
    @Json(name = "experiments") val experiments: List<Map<String, Any>> = emptyList(),
    @Json(name = "ab_tests") val abTests: List<Map<String, Any>> = emptyList(),
    @Json(name = "debugging") val debuggingStatus: Boolean? = null
)
