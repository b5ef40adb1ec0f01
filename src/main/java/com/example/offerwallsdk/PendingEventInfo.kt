/*
 * Immutable value holding one event's id, time, retry count, priority and payload string.
 */
package com.example.offerwallsdk

data class PendingEventInfo(
    val id: Long,
    val type: String,
    val provider: String,
    val timestamp: Long,
    val retryCount: Int,
    val priority: String,
    val payload: String,
)
