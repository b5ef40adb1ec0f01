/*
 * Holds the request body for a config fetch, which Moshi's generated adapter turns into snake_case
 * JSON keys carrying identity, consent, locale, platform and version fields.
 */
package com.example.offerwallsdk.internal

import com.example.offerwallsdk.AbTestOverridePayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only client_id and xifa must be given, and has_advertising_id is non-null with a default of
 * false, so it is always written; every other field defaults to null, custom_properties maps
 * string keys to string values, and ab_test_override nests its own payload object.
 */
@JsonClass(generateAdapter = true)
internal data class ConfigRequest(
    @Json(name = "client_id") val client_id: String,
    @Json(name = "app_id") val app_id: String? = null,
    @Json(name = "package_name") val package_name: String? = null,
    @Json(name = "publisher_user_id") val publisher_user_id: String? = null,
    @Json(name = "xifa") val xifa: String,
    @Json(name = "tcf_consent_string") val tcf_consent_string: String? = null,
    @Json(name = "us_privacy_string") val us_privacy_string: String? = null,
    @Json(name = "subject_to_gdpr") val subject_to_gdpr: Boolean? = null,
    @Json(name = "gdpr_consent") val gdpr_consent: Boolean? = null,
    @Json(name = "ccpa_opt_out") val ccpa_opt_out: Boolean? = null,
    @Json(name = "country") val country: String? = null,
    @Json(name = "platform") val platform: String? = null,
    @Json(name = "sdk_version") val sdk_version: String? = null,
    @Json(name = "app_version") val app_version: String? = null,
    @Json(name = "has_advertising_id") val has_advertising_id: Boolean = false,
    @Json(name = "aaid") val aaid: String? = null,
    @Json(name = "custom_properties") val custom_properties: Map<String, String>? = null,
    @Json(name = "ab_test_override") val ab_test_override: AbTestOverridePayload? = null
)
