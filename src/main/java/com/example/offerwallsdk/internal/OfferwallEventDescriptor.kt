/*
 * Record of one offerwall event; payload defaults to empty, and the timestamp defaults to creation
 * time.
 */
package com.example.offerwallsdk.internal

internal data class OfferwallEventDescriptor(
    val type: String,
    val provider: String,
    val payload: Map<String, Any?> = emptyMap(),
    val lifecycleId: Int? = null,
    val includeLifecycleInPayload: Boolean = true,
    val timestampMs: Long = System.currentTimeMillis(),
)
