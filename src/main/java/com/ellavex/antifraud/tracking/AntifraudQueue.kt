/*
 * Suspending contract for storing request JSON with timestamps, reading batches, marking ids sent,
 * counting retries and pruning by age.
 */
package com.ellavex.antifraud.tracking

interface AntifraudQueue {
    suspend fun enqueue(requestJson: String, timestamp: Long): Boolean
    suspend fun dequeue(batchSize: Int): List<PersistedAntifraudRequest>
    suspend fun getSize(): Int
    suspend fun markSent(ids: List<Long>): Int
    suspend fun incrementRetry(id: Long, maxRetries: Int): Boolean
    suspend fun prune(maxAgeMs: Long): Int
}
