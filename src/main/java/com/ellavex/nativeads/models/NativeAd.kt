/*
 * Describes one served ad parsed from snake_case JSON. The IDs, assets, click URL and event
 * trackers have no defaults, so the generated adapter rejects JSON that lacks them. The deeplink,
 * fallback and advertiser fields stay null when absent.
 */
package com.ellavex.nativeads.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NativeAd(
    @Json(name = "ad_id")
    val adId: String,
    @Json(name = "campaign_id")
    val campaignId: String,
    @Json(name = "impression_id")
    val impressionId: String,
    val assets: List<NativeAsset>,
    @Json(name = "click_url")
    val clickUrl: String,
    @Json(name = "deeplink_url")
    val deeplinkUrl: String? = null,
    @Json(name = "fallback_url")
    val fallbackUrl: String? = null,
    @Json(name = "advertiser_name")
    val advertiserName: String? = null,
    @Json(name = "advertiser_icon")
    val advertiserIcon: String? = null,
    @Json(name = "event_trackers")
    val eventTrackers: EventTrackers,
)
