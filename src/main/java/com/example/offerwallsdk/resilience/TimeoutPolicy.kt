package com.example.offerwallsdk.resilience

import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Throws only on cancellation: a timeout becomes a TimeoutException failure, and any other exception is returned
 * as failure.
 */
suspend fun <T> withTimeoutResult(timeoutMs: Long, operation: suspend () -> T): Result<T> {
    return try {
        Result.success(withTimeout(timeoutMs) { operation() })
    } catch (e: TimeoutCancellationException) {
        Result.failure(TimeoutException("Operation timed out after ${timeoutMs}ms"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
