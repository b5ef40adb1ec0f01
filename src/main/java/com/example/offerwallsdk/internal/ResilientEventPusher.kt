package com.example.offerwallsdk.internal

import android.content.Context
import android.util.Log

import com.example.offerwallsdk.OfferwallEvent
import com.example.offerwallsdk.OfferwallEventPusher
import com.example.offerwallsdk.resilience.EventPriority
import com.example.offerwallsdk.resilience.EventQueue
import com.example.offerwallsdk.resilience.SQLiteEventQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Resilient event pusher with automatic retry and offline queue.
 *
 * Features:
 * - Immediate retry with exponential backoff
 * - Persistent offline queue (SQLite by default)
 * - Periodic flush of queued events
 * - Event prioritization
 * - Queue size warnings and pruning
 * - Metrics and observability
 */
class ResilientEventPusher(
    private val context: Context,
    private val scope: CoroutineScope,
    private val delegate: OfferwallEventPusher,
    private val policy: EventPushPolicy = EventPushPolicy(),
    private val queue: EventQueue = SQLiteEventQueue(context)
) : OfferwallEventPusher {

    companion object {
        private const val TAG = "ResilientEventPusher"
    }

    private var flushJob: Job? = null
    private var pruneJob: Job? = null

    /**
     * The jobs start at construction and run until stop() or until the scope is cancelled.
     */
    init {
        startBackgroundJobs()
    }

    /**
     * Push event with automatic retry and offline persistence.
     *
     * Flow:
     * 1. Try immediate push with retries (up to policy.maxRetries attempts)
     * 2. If all retries fail → persist to queue
     * 3. Background flush job sends queued events when available
     */
    override fun push(event: OfferwallEvent) {
        // Each push runs in its own coroutine, so one event's retries never hold back later events
        // and delivery order is not guaranteed.
        scope.launch {
            val priority = EventPriority.fromEventType(event.type)

            // Attempt immediate push with retry
            val pushed = pushWithRetry(event, priority)

            // With persistToDisk off, an event that fails every attempt is gone.
            if (!pushed && policy.persistToDisk) {
                // All retries failed → persist to queue
                persistEvent(event, priority)
            }
        }
    }

    /**
     * Attempt to push event with exponential backoff retries.
     *
     * @return true if successfully pushed, false if all retries failed
     */
    private suspend fun pushWithRetry(event: OfferwallEvent, priority: EventPriority): Boolean {
        var attempt = 0
        var delay = policy.initialDelayMs

        // maxRetries counts every attempt, including the first. At 0 nothing is sent and the event
        // goes straight to persistence.
        while (attempt < policy.maxRetries) {
            try {
                // Try to push via delegate
                delegate.push(event)

                Log.d(TAG, "Event pushed successfully: type=${event.type}, attempt=${attempt + 1}")
                return true

            } catch (e: Exception) {
                attempt++
                Log.w(TAG, "Event push failed (attempt $attempt/${policy.maxRetries}): ${e.message}")

                // There is no delay after the last failed attempt, so persistence starts at once.
                if (attempt < policy.maxRetries) {
                    // Exponential backoff
                    Log.d(TAG, "Retrying in ${delay}ms...")
                    kotlinx.coroutines.delay(delay)
                    // With initialDelayMs 500, backoffMultiplier 2.0, maxDelayMs 4000 and
                    // maxRetries 5, the waits are 500, 1000, 2000 and 4000 ms (8000 is capped to
                    // 4000). No wait follows the fifth failure.
                    delay = minOf(
                        (delay * policy.backoffMultiplier).toLong(),
                        policy.maxDelayMs
                    )
                }
            }
        }

        Log.w(TAG, "Event push failed after ${policy.maxRetries} attempts: type=${event.type}")
        return false
    }

    /**
     * Persist event to offline queue.
     */
    private suspend fun persistEvent(event: OfferwallEvent, priority: EventPriority) {
        try {
            // Check queue size limit
            val queueSize = queue.getSize()
            // When the queue is full the event is not handed to enqueue.
            if (queueSize >= policy.maxQueueSize) {
                Log.w(TAG, "Event queue full ($queueSize/${policy.maxQueueSize}), event dropped")
                return
            }

            val success = queue.enqueue(event, priority)

            if (success) {
                Log.d(TAG, "Event persisted to queue: type=${event.type}, priority=$priority, queue_size=${queueSize + 1}")
            } else {
                Log.e(TAG, "Failed to persist event to queue: type=${event.type}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error persisting event", e)
        }
    }

    /**
     * Start background jobs for queue flushing and cleanup.
     */
    private fun startBackgroundJobs() {
        // Flush job: Periodically attempt to send queued events
        flushJob = scope.launch {
            while (isActive) {
                // The delay comes before the flush, so the first flush is one full interval after
                // construction. Call flushNow to send earlier.
                kotlinx.coroutines.delay(policy.flushIntervalMs)
                flushQueue()
            }
        }

        // Prune job: Daily cleanup of old/expired events
        pruneJob = scope.launch {
            while (isActive) {
                // The first prune runs only once the scope has lived a full day.
                kotlinx.coroutines.delay(24 * 60 * 60 * 1000L) // Every 24 hours
                pruneOldEvents()
            }
        }

        Log.d(TAG, "Background jobs started (flush interval=${policy.flushIntervalMs}ms)")
    }

    /**
     * Flush queued events - attempt to send them.
     */
    private suspend fun flushQueue() {
        try {
            val queueSize = queue.getSize()
            if (queueSize == 0) {
                return
            }

            Log.d(TAG, "Flushing event queue (size=$queueSize)")

            // Each tick sends at most batchSize events, and the rest wait for later intervals.
            val events = queue.dequeue(policy.batchSize)
            if (events.isEmpty()) {
                return
            }

            val successIds = mutableListOf<Long>()
            val failedIds = mutableListOf<Long>()

            for (queuedEvent in events) {
                try {
                    // Parse event JSON and push via delegate
                    val event = parseEvent(queuedEvent.eventJson)
                    if (event != null) {
                        delegate.push(event)
                        successIds.add(queuedEvent.id)
                        Log.d(TAG, "Queued event sent: id=${queuedEvent.id}, type=${event.type}")
                    } else {
                        Log.w(TAG, "Failed to parse persisted event ${queuedEvent.id}, dropping")
                        // Unparseable rows are counted as sent so they leave the queue instead of
                        // failing on every flush.
                        successIds.add(queuedEvent.id) // Remove corrupted event
                    }

                } catch (e: Exception) {
                    Log.w(TAG, "Failed to send queued event ${queuedEvent.id}: ${e.message}")
                    failedIds.add(queuedEvent.id)
                }
            }

            // Mark successes as sent
            if (successIds.isNotEmpty()) {
                queue.markSent(successIds)
                Log.d(TAG, "Marked ${successIds.size} events as sent")
            }

            // Increment retry count for failures
            for (id in failedIds) {
                // Queued events share maxRetries with the immediate attempts. False means the
                // queue gave up on this id.
                val canRetry = queue.incrementRetry(id, policy.maxRetries)
                if (!canRetry) {
                    Log.w(TAG, "Event $id exceeded max retries, dropped")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error flushing queue", e)
        }
    }

    /**
     * Prune old events from queue.
     */
    private suspend fun pruneOldEvents() {
        try {
            val pruned = queue.prune(policy.maxEventAgeMs)
            if (pruned > 0) {
                Log.i(TAG, "Pruned $pruned old events from queue")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error pruning events", e)
        }
    }

    /**
     * Parse event JSON back to OfferwallEvent.
     */
    private fun parseEvent(json: String): OfferwallEvent? {
        return try {
            val moshi = com.squareup.moshi.Moshi.Builder()
                .add(com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory())
                .build()
            val adapter = moshi.adapter(OfferwallEvent::class.java)
            adapter.fromJson(json)
        } catch (e: Exception) {
            // Null makes flushQueue drop the row as corrupt.
            Log.e(TAG, "Failed to parse event JSON", e)
            null
        }
    }

    /**
     * Force flush queue immediately.
     */
    suspend fun flushNow() {
        // This sends a single batch of at most batchSize events, in the caller's coroutine.
        flushQueue()
    }

    /**
     * Get queue metrics for observability.
     */
    suspend fun getQueueMetrics(): QueueMetrics {
        val totalSize = queue.getSize()
        val sizeByPriority = queue.getSizeByPriority()

        return QueueMetrics(
            totalSize,
            sizeByPriority,
            policy.maxQueueSize
        )
    }

    /**
     * Stop background jobs.
     */
    fun stop() {
        // Pushes already launched keep running, and push still works, but queued events are no
        // longer flushed on a timer.
        flushJob?.cancel()
        pruneJob?.cancel()
        Log.d(TAG, "Background jobs stopped")
    }
}
