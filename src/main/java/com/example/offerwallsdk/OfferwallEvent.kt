package com.example.offerwallsdk

/**
 * Offerwall event
 */
data class OfferwallEvent(
    val type: String,
    val provider: String,
    val xifa: String?,
    val appId: String?,
    val platform: String,
    val country: String?,
    val appVersion: String?,
    val sdkVersion: String?,
    val deviceModel: String,
    val osVersion: String,
    val lifecycleId: Int?,
    val timestampMs: Long,
    val data: Map<String, Any?>
)
