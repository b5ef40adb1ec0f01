/*
 * Defines the payload that reports a finished waterfall: its instances, the winner, extra and
 * discarded bids, and the session, device, consent and cache state. Gson maps each field to the
 * snake_case key named in its SerializedName annotation.
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the fields through reflection, so private properties are still serialized. Only
 * placementId, type and nextPhase are readable from Kotlin code. Under Gson's default settings,
 * null nullable fields such as winningInstance or lcs are left out of the JSON.
 */
internal data class WaterfallResultRequestDTO(
    @SerializedName("session_id")
    private val sessionId: String,
    @SerializedName("app")
    private val appInfo: AppInfo,
    @SerializedName("sdk")
    private val sdkInfo: SdkInfo,
    @SerializedName("placement_id")
    val placementId: String,
    @SerializedName("lifecycle_id")
    private val lifecycleId: String,
    @SerializedName("waterfall_id")
    private val waterfallId: String,
    @SerializedName("test")
    private val test: Boolean,
    @SerializedName("verbose")
    private val verbose: Boolean,
    @SerializedName("waterfall_result")
    private val waterfall: List<WaterfallInstance>,
    @SerializedName("winning_instance")
    private val winningInstance: WaterfallInstance?,
    @SerializedName("custom_event_properties")
    private val customEventProperties: Map<String, Any>,
    @SerializedName("user_properties")
    private val userProperties: Map<String, Any>,
    @SerializedName("type")
    val type: String,
    @SerializedName("device")
    private val device: DeviceInfo,
    @SerializedName("stats")
    private val stats: Map<String, Any>,
    @SerializedName("notify_params")
    private val notifyParams: Map<String, Any>,
    @SerializedName("extra_instances")
    private val extraInstances: List<WaterfallInstance>,
    @SerializedName("extra_instances_type")
    private val extraInstanceType: String,
    @SerializedName("instance_result_type")
    private val waterfallResultType: String,
    @SerializedName("consent")
    private val consentInformation: ConsentInfo,
    @SerializedName("lcs")
    private val lifecycleScope: LifecycleScope?,
    @SerializedName("lts")
    private val lifetimeScope: LifetimeScope?,
    @SerializedName("next_phase")
    val nextPhase: Phase,
    @SerializedName("discarded_bid_instances")
    private val discardedBidInstances: List<Any?>?,
    @SerializedName("sns")
    private val sessionScopeDto: SessionScope?,
    @SerializedName("cache")
    private val cachesState: CachesStateDto?,
)
