/*
 * Delays a callback in 200 ms ticks and pauses or resumes the countdown as app visibility changes.
 * Each visibility emission sets autoloadEnabled. Becoming visible with delay still remaining
 * reschedules the stored callback for that remainder. Becoming hidden cancels the running job and
 * leaves remainingDelayMs wherever the countdown stopped.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

internal class AutoloadRetryScheduler(
    private val scope: CoroutineScope,
    initialDelayMs: Long,
    private val uuid: String,
    appVisibilityState: AppVisibilityState,
) {

    private var callback: (() -> Unit)? = null
    private var retryJob: Job? = null

    init {
        appVisibilityState.a()
            .onEach { visible ->
                autoloadEnabled = visible
                // Example: a 1000 ms retry is hidden after two ticks with 600 left, and becoming
                // visible again reschedules for 600 ms.
                if (autoloadEnabled && remainingDelayMs.get() > 0) {
                    callback?.let { scheduleRetry(remainingDelayMs.get(), it) }
                } else if (!autoloadEnabled && retryJob?.isActive == true) {
                    log { "Clearing enqueued autoload-retry..." }
                    retryJob?.cancel()
                }
            }.launchIn(scope)
    }

    private val remainingDelayMs = AtomicLong(0)
    private var autoloadEnabled: Boolean = true

    fun scheduleRetry(delayMs: Long, callback: () -> Unit) {
        retryJob?.cancel()
        // The delay and callback are stored even when autoload is disabled, so a later visible
        // emission can start them.
        remainingDelayMs.set(delayMs)
        this.callback = callback
        if (autoloadEnabled) {
            log { "Scheduling autoload-retry in $delayMs ms" }
            retryJob = scope.launch {
                // Each tick subtracts 200, so the delay is rounded up to whole ticks: 300 ms takes
                // two ticks (400 ms) and ends at -100.
                while (remainingDelayMs.get() > 0) {
                    delay(200L)
                    remainingDelayMs.addAndGet(-200L)
                }
                log { "Triggering autoload-retry..." }
                callback()
                this@AutoloadRetryScheduler.callback = null
                // Clearing the callback and the delay stops a later visible emission from firing
                // it again.
                remainingDelayMs.set(0)
                if (retryJob?.isActive == true) {
                    log {
                        "Autoload-retry canceled! remaining delay ${remainingDelayMs.get() - (remainingDelayMs.get() % 100L)} ms"
                    }
                    retryJob?.cancel()
                }
            }
        }
    }

    private fun log(message: () -> String) {
        // Every message is prefixed with the uuid and logged at debug level under the Banner
        // category.
        XMediatorLogger.debug(Category.Banner) { "$uuid: ${message()}" }
    }
}
