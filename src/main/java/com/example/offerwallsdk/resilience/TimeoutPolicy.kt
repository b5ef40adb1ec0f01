package com.example.offerwallsdk.resilience

import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Never throws: a timeout becomes a TimeoutException failure, and any other exception is returned
 * as failure.
 */
suspend fun <T> withTimeoutResult(timeoutMs: Long, operation: suspend () -> T): Result<T> {
    return try {
        Result.success(withTimeout(timeoutMs) { operation() })
    } catch (e: TimeoutCancellationException) {
        Result.failure(TimeoutException("Operation timed out after ${timeoutMs}ms"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
