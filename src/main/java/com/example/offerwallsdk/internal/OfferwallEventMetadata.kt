package com.example.offerwallsdk.internal

/**
 * Immutable bag of metadata used to enrich every outgoing event.
 */
internal data class OfferwallEventMetadata(
    val xifa: String?,
    val appId: String?,
    val platform: String,
    val country: String?,
    val appVersion: String?,
    val sdkVersion: String?,
    val deviceModel: String,
    val osVersion: String,
    val currentPlacement: String?,
    val currentUserId: String?,
    val isTestMode: Boolean,
    val lifecycleId: Int?
)
