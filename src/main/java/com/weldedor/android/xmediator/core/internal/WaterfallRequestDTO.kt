/*
 * Holds one waterfall request as an immutable value: session, app, SDK, placement, consent,
 * bidding and cache details. Gson's SerializedName maps each field to the snake_case or short JSON
 * key given, such as placement_id, lts or sns.
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

/**
 * lifecycleId, device, appStatus, placementSize, lts, sns and cache may be null. The stats and
 * property maps and the prebids list are non-null but may be empty.
 */
internal data class WaterfallRequestDTO(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("app") val app: AppInfo,
    @SerializedName("sdk") val sdk: SdkInfo,
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("lifecycle_id") val lifecycleId: String?,
    @SerializedName("type") val type: String,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("stats") val stats: Map<String, Any?>,
    @SerializedName("prebids") val prebids: List<PrebidResult>,
    @SerializedName("device") val device: DeviceInfo?,
    @SerializedName("app_status") val appStatus: AppStatus2?,
    @SerializedName("placement_size") val placementSize: PlacementSize?,
    @SerializedName("user_properties") val userProperties: Map<String, Any?>,
    @SerializedName("custom_event_properties") val customProperties: Map<String, Any?>,
    @SerializedName("consent") val consentInformation: ConsentInfo,
    @SerializedName("lts") val lifetimeScopeDto: LifetimeScope?,
    @SerializedName("sns") val sessionScopeDto: SessionScope?,
    @SerializedName("cache") val cachesState: CachesStateDto?
)
