/*
 * Converts one decoded provider entry, whose credentials arrive as a loosely typed map, into an
 * OfferwallConfig. toOfferwallConfig trims and lowercases the provider id, resolves a shared
 * placement, and then fills at most one provider block, because the id sets each block tests for
 * are disjoint. Each credential is read through the private coercers, trying snake_case keys
 * before camelCase ones, and some Tapjoy and Tyrads fields fall back to readProperty. User
 * identity comes from OfferwallSdk, and the consent flags start false.
 */
package com.example.offerwallsdk.internal

import com.example.offerwallsdk.OfferwallSdk
import com.example.offerwallsdk.model.AyetBlock
import com.example.offerwallsdk.model.DtBlock
import com.example.offerwallsdk.model.NorroViaBlock
import com.example.offerwallsdk.model.OfferwallConfig
import com.example.offerwallsdk.model.PlaytimeBlock
import com.example.offerwallsdk.model.TapjoyBlock
import com.example.offerwallsdk.model.TyradsBlock
import com.example.offerwallsdk.model.XsollaBlock
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Locale

/**
 * Moshi generates the adapter, and any field missing from the JSON takes its default: active,
 * priority 0, no credentials and no placement.
 */
@JsonClass(generateAdapter = true)
data class ProviderConfig(
    @Json(name = "provider_id")
    val providerId: String,
    @Json(name = "is_active")
    val isActive: Boolean = true,
    @Json(name = "provider_priority")
    val priority: Int = 0,
    @Json(name = "credentials")
    val credentials: Map<String, Any?> = emptyMap(),
    @Json(name = "placement")
    val placement: String? = null
) {
    companion object {
        /**
         * Accepts only scalars, and numbers use their own toString, so a Double 5.0 becomes "5.0".
         * Maps, lists and null give null, which sends the caller on to its next key.
         */
        private fun asString(value: Any?): String? = when (value) {
            is String -> value
            is Number -> value.toString()
            is Boolean -> value.toString()
            else -> null
        }

        /**
         * A number is true when its integer part is non-zero, so 0.5 truncates to 0 and gives
         * false. Strings must be exactly "true" or "false" (case-sensitive), or else integer text
         * such as "1" or "0". Any other value, "yes" for example, gives null.
         */
        private fun asBoolean(value: Any?): Boolean? = when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.toBooleanStrictOrNull() ?: value.toIntOrNull()?.let { it != 0 }
            else -> null
        }

        /**
         * Elements that asString rejects are dropped, so [1, null, "a"] gives ["1", "a"]. A lone
         * string becomes a one-element list and is not split on commas.
         */
        private fun asStringList(value: Any?): List<String> = when (value) {
            is List<*> -> value.mapNotNull { asString(it) }
            is Array<*> -> value.mapNotNull { asString(it) }
            is String -> listOf(value)
            else -> emptyList()
        }

        /**
         * Each provider block uses `?:` chains, so the first key that coerces to non-null wins.
         * Required strings end in orEmpty(), and optional fields stay null. Calling this needs
         * OfferwallSdk to supply a device identifier through requireXifa.
         */
        fun toOfferwallConfig(providerConfig: ProviderConfig): OfferwallConfig {
            val trimmedType = providerConfig.providerId.trim()
            // This form is used only for matching. provider keeps the trimmed original
            // casing, so " TapJoy " matches as "tapjoy" but is reported as "TapJoy".
            val normalizedType = trimmedType.lowercase(Locale.ROOT)
            val creds = providerConfig.credentials
            // A blank placement counts as absent, so the credentials can still supply one.
            val placementFromConfig = providerConfig.placement?.takeIf { it.isNotBlank() }
            // Example: placement "" with placement_id 42 resolves to "42", and with neither key
            // present it resolves to "default".
            val resolvedPlacement =
                placementFromConfig
                    ?: asString(creds["placement_id"])
                    ?: asString(creds["placement"])
                    ?: "default"

            val tapjoy =
                if (normalizedType == "tapjoy") {
                    // The snake_case key is used whenever present, even if its value yields an
                    // empty list.
                    val fallbackUrlsValue = creds["fallback_service_urls"]
                        ?: creds["fallbackServiceUrls"]
                    // sdkKey becomes an empty string when sdk_key is missing. The four test
                    // settings fall back to readProperty only when their credential is absent or
                    // not a scalar.
                    TapjoyBlock(
                        sdkKey = asString(creds["sdk_key"]).orEmpty(),
                        placementId = asString(creds["placement_id"]) ?: resolvedPlacement,
                        testMode = asBoolean(creds["test_mode"]) ?: false,
                        testPlacementId =
                            asString(creds["test_placement_id"])
                                ?: readProperty("TAPJOY_TEST_PLACEMENT_ID"),
                        serviceUrl =
                            asString(creds["service_url"])
                                ?: readProperty("TAPJOY_TEST_SERVICE_URL"),
                        placementServiceUrl =
                            asString(creds["placement_service_url"])
                                ?: readProperty("TAPJOY_TEST_PLACEMENT_SERVICE_URL"),
                        redirectDomain =
                            asString(creds["redirect_domain"])
                                ?: readProperty("TAPJOY_TEST_REDIRECT_DOMAIN"),
                        disableOfferwallGateway = asBoolean(creds["disable_offerwall_gateway"]),
                        fallbackServiceUrls =
                            asStringList(fallbackUrlsValue).ifEmpty {
                                // Runs only when the credentials gave no usable URLs. Example: "
                                // a, ,b" splits, trims and filters to ["a", "b"].
                                readProperty("TAPJOY_TEST_FALLBACK_SERVICE_URLS")
                                    .split(",")
                                    .map { it.trim() }
                                    .filter { it.isNotEmpty() }
                            }
                    )
                } else {
                    null
                }

            val playtime =
                if (normalizedType == "playtime" || normalizedType == "adjoe") {
                    // Both "playtime" and "adjoe" produce this block. placement is read from the
                    // credentials first, ahead of the resolved placement.
                    PlaytimeBlock(
                        sdkHash = asString(creds["sdk_hash"]).orEmpty(),
                        uaNetwork = asString(creds["ua_network"]),
                        uaChannel = asString(creds["ua_channel"]),
                        placement = asString(creds["placement"]) ?: resolvedPlacement
                    )
                } else {
                    null
                }

            // Only hyphens are removed, so "Digital-Turbine" matches while "digital_turbine" does
            // not.
            val dt =
                if (normalizedType.replace("-", "") == "digitalturbine") {
                    // Blank salt tokens are skipped, but api_token is taken as it is and may
                    // itself be blank, which leaves saltToken empty.
                    val apiToken =
                        asString(creds["salt_token"]).takeUnless { it.isNullOrBlank() }
                            ?: asString(creds["saltToken"]).takeUnless { it.isNullOrBlank() }
                            ?: asString(creds["api_token"])
                    DtBlock(
                        appId = asString(creds["app_id"]) ?: asString(creds["appId"]).orEmpty(),
                        saltToken = apiToken.orEmpty(),
                        placementId = asString(creds["placement_id"]) ?: resolvedPlacement,
                        disableAdvertisingId =
                            asBoolean(creds["disable_advertising_id"])
                                ?: asBoolean(creds["disableAdvertisingId"]),
                        clientSecurityToken =
                            asString(creds["client_security_token"])
                                ?: asString(creds["clientSecurityToken"])
                    )
                } else {
                    null
                }

            // Matching uses the lowercased id, so "AyetStudios" also qualifies.
            val ayetAliases = setOf("ayet", "ayetstudios", "ayet-studios")
            val ayet =
                if (ayetAliases.contains(normalizedType)) {
                    // The first present key wins, and the chain ends at the resolved placement, so
                    // offerwallId is never null.
                    val adslotRaw =
                        asString(creds["offerwall_id"])
                            ?: asString(creds["offerwall_name"])
                            ?: asString(creds["adslot_name"])
                            ?: asString(creds["placement_id"])
                            ?: resolvedPlacement
                    // A missing key gives an empty appKey rather than null.
                    val apiKeyRaw =
                        asString(creds["app_key"])
                            ?: asString(creds["ayet_app_key"])
                            ?: asString(creds["api_key"])
                            ?: ""
                    // managedUserBalance is false unless one of its two keys coerces to true.
                    AyetBlock(
                        appKey = apiKeyRaw,
                        offerwallId = adslotRaw,
                        managedUserBalance =
                            asBoolean(creds["managed_user_balance"])
                                ?: asBoolean(creds["managedBalance"])
                                ?: false,
                        currencyCode = asString(creds["currency_code"]) ?: asString(creds["currency"])
                    )
                } else {
                    null
                }

            val tyrads =
                if (normalizedType == "tyrads") {
                    // The snake_case key wins whenever it is present, even if its value is not a
                    // map.
                    val userSegments = (creds["user_segments"] ?: creds["userSegments"]).asStringMap()
                    // Because of precedence, a present but blank api_secret skips apiSecret and
                    // goes straight to TYRADS_API_SECRET. The same holds for enc_key and
                    // encryption_key before TYRADS_ENC_KEY. apiKey (x_api_key) also falls back to the
                    // generic api_key.
                    TyradsBlock(
                        apiSecret = (asString(creds["api_secret"]) ?: asString(creds["apiSecret"]).orEmpty())
                            .ifBlank { readProperty("TYRADS_API_SECRET") },
                        encKey =
                            (asString(creds["enc_key"])
                                ?: asString(creds["encryption_key"])
                                ?: asString(creds["encKey"]).orEmpty())
                                .ifBlank { readProperty("TYRADS_ENC_KEY") },
                        apiKey =
                            asString(creds["x_api_key"])
                                ?: asString(creds["xApiKey"])
                                ?: asString(creds["api_key"])
                                ?: asString(creds["apiKey"]).orEmpty(),
                        mediaSource =
                            asString(creds["media_source"])
                                ?: asString(creds["mediaSource"]),
                        userSegments = userSegments,
                        languageCode =
                            asString(creds["language_code"])
                                ?: asString(creds["languageCode"])
                    )
                } else {
                    null
                }

            val xsolla =
                if (normalizedType == "xsolla") {
                    // Without credentials, baseUrl and displayMode take the literal defaults
                    // shown, and placementId takes the resolved placement.
                    XsollaBlock(
                        baseUrl =
                            asString(creds["base_url"])
                                ?: asString(creds["baseUrl"])
                                ?: "https://quests.xsolla.com/offerwall",
                        placementId =
                            asString(creds["placement_id"])
                                ?: asString(creds["placementId"])
                                ?: resolvedPlacement,
                        displayMode =
                            asString(creds["display_mode"])
                                ?: asString(creds["displayMode"])
                                ?: "external",
                        deeplinkReturnUrl =
                            asString(creds["deeplink_return_url"])
                                ?: asString(creds["deeplinkReturnUrl"]),
                        trackingParams =
                            (creds["tracking_params"] ?: creds["trackingParams"]).asStringMap()
                    )
                } else {
                    null
                }

            // Matching is exact after lowercasing, so "my chips" with a space does not qualify.
            val norroviaAliases = setOf("norrovia", "my_chips", "my-chips", "maf")
            val norrovia =
                if (norroviaAliases.contains(normalizedType)) {
                    // The five aff_sub values are copied as they are and stay null when absent.
                    NorroViaBlock(
                        apiKey = asString(creds["api_key"]) ?: asString(creds["apiKey"]).orEmpty(),
                        adUnitId =
                            asString(creds["ad_unit_id"])
                                ?: asString(creds["adUnitId"])
                                ?: resolvedPlacement,
                        title = asString(creds["title"]),
                        affSub1 = asString(creds["aff_sub1"]),
                        affSub2 = asString(creds["aff_sub2"]),
                        affSub3 = asString(creds["aff_sub3"]),
                        affSub4 = asString(creds["aff_sub4"]),
                        affSub5 = asString(creds["aff_sub5"])
                    )
                } else {
                    null
                }

            // A blank publisher id is treated as absent, so the identifier fallback applies.
            val publisherUserId =
                OfferwallSdk.publisherUserId?.takeIf { it.isNotBlank() }
            // Without a publisher user id, the device identifier serves as the user id.
            val providerXifa =
                OfferwallSdk.requireXifa()
            // publisherUserId and xifa are also stored on their own fields, so the chosen userId
            // can be traced back to its source.
            val resolvedUserId = publisherUserId ?: providerXifa

            // Configs built from a provider entry start without consent; mergePrivacy applies the
            // resolved privacy values later.
            return OfferwallConfig(
                provider = trimmedType,
                placement = resolvedPlacement,
                userId = resolvedUserId,
                publisherUserId = publisherUserId,
                xifa = providerXifa,
                gdprConsent = false,
                ccpaOptOut = false,
                tapjoy = tapjoy,
                playtime = playtime,
                dt = dt,
                ayet = ayet,
                xsolla = xsolla,
                tyrads = tyrads,
                norroVia = norrovia,
                priority = providerConfig.priority
            )
        }
    }
}
