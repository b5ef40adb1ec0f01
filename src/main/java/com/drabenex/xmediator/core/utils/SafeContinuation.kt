package com.drabenex.xmediator.core.utils

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Resumes its coroutine once; later resumes (an SDK calling back twice) are ignored. */
class SafeContinuation<T>(private val continuation: CancellableContinuation<T>) {
    private val resumed = AtomicBoolean(false)

    fun resume(value: T) {
        if (resumed.compareAndSet(false, true) && continuation.isActive) continuation.resume(value)
    }
}

/**
 * Runs [block] in [context] and suspends until it resumes the [SafeContinuation] it is given,
 * typically from an SDK callback. There is no timeout: a callback that never comes keeps the caller
 * suspended until it is cancelled.
 */
suspend fun <T> wrapCallback(context: CoroutineContext, block: (SafeContinuation<T>) -> Unit): T =
    withContext(context) {
        suspendCancellableCoroutine { continuation -> block(SafeContinuation(continuation)) }
    }

// Same JVM signature as the function above, hence its own name.
@JvmName("wrapCallbackIn")
suspend fun <T> CoroutineContext.wrapCallback(block: (SafeContinuation<T>) -> Unit): T = wrapCallback(this, block)
