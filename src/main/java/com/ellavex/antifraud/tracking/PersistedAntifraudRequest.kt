/*
 * A queued request as stored: its id, JSON body, timestamp and retry count.
 */
package com.ellavex.antifraud.tracking

data class PersistedAntifraudRequest(
    val id: Long,
    val requestJson: String,
    val timestamp: Long,
    val retryCount: Int
)
