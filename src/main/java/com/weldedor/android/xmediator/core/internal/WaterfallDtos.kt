/*
 * Gives the Gson-mapped value types of the waterfall request and result bodies, plus the
 * unannotated cache report types. Each @SerializedName fixes the JSON key a property is written
 * and read under, so renaming a Kotlin property keeps the wire format, while editing an annotation
 * changes it. CacheState, CachedInstanceState and CacheReport carry no annotations, so Gson would
 * use their property names as keys.
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

// The small DTOs of the waterfall request and result bodies.

internal data class AppInfo(@SerializedName("bundle_id") val bundleId: String, @SerializedName("version") val version: String)

internal data class SdkInfo(@SerializedName("version") val version: String, @SerializedName("platform") val platform: String)

/**
 * Only name, instance_id and bid_type are non-null; ecpm, latency and error may each be null.
 */
internal data class PrebidResult(
    @SerializedName("name") val name: String,
    @SerializedName("instance_id") val instanceId: String,
    @SerializedName("bid_type") val bidType: String,
    @SerializedName("ecpm") val ecpm: Double?,
    @SerializedName("latency") val latency: Long?,
    @SerializedName("error") val error: String?
)

/**
 * properties is a Map<String, Any>, so each value is written in whatever JSON shape Gson gives its
 * runtime type.
 */
internal data class DeviceInfo(
    @SerializedName("model") val model: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("properties") val properties: Map<String, Any>
)

internal data class AppStatus2(
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("is_tablet") val isTablet: Boolean,
    @SerializedName("network_type") val networkType: String?,
    @SerializedName("orientation") val orientation: String?
)

internal data class PlacementSize(@SerializedName("width") val width: Int, @SerializedName("height") val height: Int)

/**
 * Every field is nullable, so an unknown value stays distinct from false; gdprApplies is an Int,
 * like ConsentSource.getGdprApplies. The two consent strings go under the short keys tcf and usp.
 */
internal data class ConsentInfo(
    @SerializedName("has_user_consent") val hasUserConsent: Boolean?,
    @SerializedName("do_not_sell") val doNotSell: Boolean?,
    @SerializedName("is_child_directed") val isChildDirected: Boolean?,
    @SerializedName("gdpr_applies") val gdprApplies: Int?,
    @SerializedName("tcf") val tcfConsentString: String?,
    @SerializedName("usp") val uspConsentString: String?
)

/**
 * The JSON keys ast and it differ from the property names adStartTime and initTime; all three
 * fields may be null.
 */
internal data class LifetimeScope(
    @SerializedName("ast") val adStartTime: Long?,
    @SerializedName("it") val initTime: Long?,
    @SerializedName("app_id") val appId: String?
)

/**
 * Same shape as LifecycleScope below; only the type and the property name of the id differ.
 */
internal data class SessionScope(@SerializedName("id") val sessionId: String, @SerializedName("stats") val stats: Map<String, Any?>)

internal data class LifecycleScope(@SerializedName("id") val lifecycleId: String, @SerializedName("stats") val stats: Map<String, Any?>)

/**
 * result is always present, while ecpm and latency may be null.
 */
internal data class WaterfallInstance(
    @SerializedName("id") val id: String,
    @SerializedName("network") val network: String,
    @SerializedName("ecpm") val ecpm: Double?,
    @SerializedName("result") val result: String,
    @SerializedName("latency") val latency: Long?
)

internal data class Phase(@SerializedName("name") val name: String)

/** A cache's state: its kind and the instances it holds. */
internal data class CacheState(val kind: String, val instances: List<CachedInstanceState>)

/** A cached instance: id, partner, eCPM and priority. */
internal data class CachedInstanceState(val id: String, val partner: String, val ecpm: Double, val priority: Int)

/** The ad repository's and the instance cache's states. */
internal data class CacheReport(val adRepository: CacheState?, val instanceCache: CacheState?)

/**
 * Wire form of a cache state under the one-letter keys s and c; CacheState holds the same kind of
 * data without annotations.
 */
internal data class CacheStateDto(@SerializedName("s") val state: String, @SerializedName("c") val instances: List<CacheInstanceDTO>)
