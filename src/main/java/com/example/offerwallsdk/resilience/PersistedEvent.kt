/*
 * Holds one event record: its id, JSON text, timestamp, retry count and priority, compared by
 * value.
 */
package com.example.offerwallsdk.resilience

data class PersistedEvent(
    val id: Long,
    val eventJson: String,
    val timestamp: Long,
    val retryCount: Int,
    val priority: EventPriority
)
