/*
 * Wraps another pusher so that each push runs in a coroutine on the given scope, calls the
 * delegate up to maxRetries times with growing pauses, and, if every attempt throws and
 * persistence is on, stores the request as JSON in the queue. Building the object starts two loops
 * on the same scope: one resends queued batches through the same delegate, and the other prunes
 * the queue by age once a day. The delegate reports failure only by throwing. The stop method
 * cancels both loops but not pushes already launched.
 */
package com.ellavex.antifraud.tracking

import android.content.Context
import android.util.Log

import com.ellavex.antifraud.model.TrackAntifraudRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.math.min

/**
 * A decorator [TrackAntifraudRequestPusher] that adds resilience to an underlying pusher:
 *  - Retries failed requests with exponential backoff
 *  - Persists failed requests to disk and replays them later
 */
internal class ResilientAntifraudRequestPusher(
    private val context: Context,
    private val scope: CoroutineScope,
    private val delegate: TrackAntifraudRequestPusher,
    private val policy: AntifraudPushPolicy = AntifraudPushPolicy(),
    private val queue: AntifraudQueue,
) : TrackAntifraudRequestPusher {

    companion object {
        private const val TAG = "AntifraudResilientPush"
    }

    /**
     * One adapter both writes the queued JSON in persist and reads it back in flushQueue, so both
     * sides share one format.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter = moshi.adapter(TrackAntifraudRequest::class.java)

    /**
     * Both job handles are kept only so that stop can cancel them.
     */
    private var flushJob: Job? = null
    private var pruneJob: Job? = null

    /**
     * The loops start during construction, so no separate start call is needed.
     */
    init {
        startBackgroundJobs()
    }

    // ── Public API ──────────────────────────────────────────────────────────

    override fun push(request: TrackAntifraudRequest) {
        // Returns at once, so the caller never learns whether the send worked or the request was
        // queued.
        scope.launch {
            val success = pushWithRetry(request)
            if (!success && policy.persistToDisk) {
                persist(request)
            }
        }
    }

    // ── Retry Logic ─────────────────────────────────────────────────────────

    private suspend fun pushWithRetry(request: TrackAntifraudRequest): Boolean {
        var currentDelay = policy.initialDelayMs

        // Example with maxRetries 3, initialDelayMs 1000, backoffMultiplier 2 and maxDelayMs 5000:
        // the calls wait 1000 ms, then 2000 ms, and after the third failure return false with no
        // further wait. With maxRetries 0 the delegate is never called.
        repeat(policy.maxRetries) { attempt ->
            try {
                delegate.push(request)
                // Because repeat is inline, this return leaves pushWithRetry itself, not just the
                // lambda.
                return true // Success — no exception means it worked
            } catch (e: Exception) {
                Log.w(TAG, "Antifraud push failed (attempt ${attempt + 1}/${policy.maxRetries}): ${e.message}")

                // Skips the delay after the last attempt, since no call follows it.
                if (attempt < policy.maxRetries - 1) {
                    delay(currentDelay)
                    currentDelay = min(
                        (currentDelay * policy.backoffMultiplier).toLong(),
                        policy.maxDelayMs
                    )
                }
            }
        }

        // All retries exhausted
        return false
    }

    // ── Persistence ─────────────────────────────────────────────────────────

    private suspend fun persist(request: TrackAntifraudRequest) {
        try {
            val currentSize = queue.getSize()
            // When the queue is full the request is not handed to enqueue.
            if (currentSize >= policy.maxQueueSize) {
                Log.w(TAG, "Antifraud queue is full ($currentSize/${policy.maxQueueSize}); request dropped")
                return
            }

            // The current wall-clock time is stored with the JSON.
            val json = adapter.toJson(request)
            queue.enqueue(
                json,
                System.currentTimeMillis(),
            )
        } catch (e: Exception) {
            // Any exception from the size check, serialization or enqueue is logged and swallowed,
            // and the request is lost.
            Log.e(TAG, "Failed to persist antifraud request", e)
        }
    }

    // ── Background Jobs ─────────────────────────────────────────────────────

    private fun startBackgroundJobs() {
        // Flush queue at regular intervals
        flushJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first flush happens one interval after
                // construction.
                delay(policy.flushIntervalMs)
                flushQueue()
            }
        }

        // Prune old/stale requests daily
        pruneJob = scope.launch {
            while (isActive) {
                // The daily prune runs only after 24 hours pass while the scope stays active.
                delay(24 * 60 * 60 * 1000L) // 24 hours
                pruneOldRequests()
            }
        }
    }

    private suspend fun flushQueue() {
        try {
            val totalSize = queue.getSize()
            if (totalSize == 0) return

            val batch = queue.dequeue(policy.batchSize)

            if (batch.isEmpty()) return

            // Holds both delivered entries and entries that cannot be decoded, so bad JSON is
            // removed instead of retried forever.
            val idsToMark = mutableListOf<Long>()

            val failedIds = mutableListOf<Long>()

            for (queuedRequest in batch) {
                val request = try {
                    adapter.fromJson(queuedRequest.requestJson)
                } catch (_: Exception) {
                    null
                }

                // fromJson can also return null without throwing, for a JSON null literal, and
                // that case is handled the same way.
                if (request == null) {
                    idsToMark.add(queuedRequest.id)
                    continue
                }

                try {
                    delegate.push(request)
                    idsToMark.add(queuedRequest.id)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to send queued antifraud request ${queuedRequest.id}: ${e.message}")
                    failedIds.add(queuedRequest.id)
                }
            }

            // Mark successfully sent requests
            if (idsToMark.isNotEmpty()) {
                queue.markSent(idsToMark)
            }

            // Increment retry count for failed ones (or drop if exceeded)
            for (id in failedIds) {
                // Uses the same maxRetries limit as the immediate retries in pushWithRetry. A
                // false result means the queue dropped the entry.
                val retained = queue.incrementRetry(id, policy.maxRetries)
                if (!retained) {
                    Log.w(TAG, "Queued antifraud request $id exceeded max retries and was dropped")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error flushing antifraud queue", e)
        }
    }

    private suspend fun pruneOldRequests() {
        try {
            queue.prune(policy.maxRequestAgeMs)
        } catch (e: Exception) {
            Log.e(TAG, "Error pruning antifraud queue", e)
        }
    }

    // ── Cleanup ─────────────────────────────────────────────────────────────

    fun stop() {
        // Once the jobs are cancelled, nothing restarts them. The scope and any running push
        // coroutines are left alone.
        flushJob?.cancel()
        pruneJob?.cancel()
    }
}
