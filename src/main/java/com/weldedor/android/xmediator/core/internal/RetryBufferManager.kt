/*
 * Keeps per-key pending results, failure counts, waiting slots and active loads, and routes
 * finished loads back through a channel of buffer events. processRetry takes the first waiting
 * slot for the load's key. With no slot it routes nothing. With an empty slot, a success is queued
 * as pending and its count reset, while a failure schedules a backoff timer that resends the
 * state. With a filled slot, the state is handed to that slot and a Ready event is sent. After any
 * branch, the state's callback is completed with its result or marked done.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.core.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlin.math.min
import kotlin.math.pow

class RetryBufferManager(
    private val retryService: RetryService,
    private val bufferEvents: Channel<BufferEvent>,
    dispatchers: CoroutineDispatchers,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default())
    private val pendingByKey = mutableMapOf<LoadStats, MutableList<AdLoadState>>()
    /**
     * Counts failures per key; each failure reads the count before incrementing it.
     */
    private val retryCounts = mutableMapOf<LoadStats, Int>()
    private val waitingByKey = mutableMapOf<LoadStats, MutableList<WaitingSlot>>()
    private val activeLoads = mutableListOf<LoadStats>()

    /**
     * Sends one Ready event for each matching entry, duplicates included, before removing them
     * all.
     */
    suspend fun cancelLoadsFor(loadStats: LoadStats) {
        activeLoads.filter { it == loadStats }.forEach { stats ->
            bufferEvents.send(BufferEvent.Ready(stats))
        }
        activeLoads.removeAll { loadStats == it }
    }

    companion object {
        suspend fun RetryBufferManager.processRetry(
            retry: BufferEvent.Load,
            bufferEvents: Channel<BufferEvent>,
            retryPolicy: RetryPolicy,
        ) {
            val state = retry.state
            // Slots are consumed first in, first out; a missing list and an empty list both yield
            // null.
            val slot = waitingByKey[state.key]?.removeFirstOrNull()

            when {
                slot == null -> {}
                slot.slot == null -> {
                    if (state.result is Either.Success) {
                        pendingByKey.getOrPut(state.key) { mutableListOf() }.add(state)
                        // A success clears the count, so the next failure for this key waits only
                        // the base delay, since factor^0 is 1.
                        retryCounts[state.key] = 0
                        TaskRunner.post(PendingNotify(state, this))
                    } else {
                        val attempts = retryCounts[state.key] ?: 0
                        retryCounts[state.key] = attempts + 1

                        // Backoff grows with the failures counted before this one, capped at maxRetries steps
                        val multiplier = retryPolicy.factor.pow(min(retryPolicy.maxRetries, attempts))
                        // Example: base 1000, factor 2, attempts 3, maxRetries 5 gives 2^3 = 8, so
                        // 8000 ms. toLong() truncates the final product to whole milliseconds.
                        val delayMs = (retryPolicy.baseDelayMillis * multiplier).toLong()

                        TaskRunner.post(RetryScheduled(state, retryCounts, delayMs))
                        // Each retry gets its own timer, created with a 200 ms tick in the retry
                        // service's scope.
                        val retryTimer = RetryTimer(coroutineContext = retryService.scope.coroutineContext, tickTime = 200L)
                        // The lambda resends the same state as a RetryDelivery event on the
                        // channel.
                        retryTimer.schedule(delayMs, RetryCallback(retryService, retryTimer) {
                            bufferEvents.send(RetryDelivery(state))
                        })
                        retryService.timers.add(retryTimer)
                    }
                }
                else -> {
                    TaskRunner.post(SlotNotify(state))
                    // The slot's timer, if present, moves onto the state's callback before the
                    // slot takes the state and its job is cancelled.
                    slot.slot?.timer?.let { tracker -> state.callback?.tracker = tracker }
                    slot.slot?.state = state
                    slot.slot?.job?.cancel()
                    bufferEvents.send(BufferEvent.Ready(state.key))
                }
            }

            // Runs on every path, including the one with no slot; with no result yet, the callback
            // is only flagged done.
            state.callback?.let {
                val resp = it.result
                if (resp != null) it.complete(resp) else it.done = true
            }
        }
    }
}
