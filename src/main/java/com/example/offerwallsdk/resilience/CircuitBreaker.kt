package com.example.offerwallsdk.resilience

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Implements the Circuit Breaker pattern for resilient service calls
 *
 * Protects against cascading failures by temporarily blocking calls
 * to a failing service, allowing it time to recover
 *
 * States:
 * - CLOSED: Normal operation, all calls allowed
 * - OPEN: Service is failing, calls are blocked
 * - HALF_OPEN: Testing if service has recovered
 *
 * Transitions:
 * - CLOSED → OPEN: After failure threshold reached
 * - OPEN → HALF_OPEN: After open duration elapsed
 * - HALF_OPEN → CLOSED: After success threshold met
 * - HALF_OPEN → OPEN: On any failure
 */
class CircuitBreaker(
    private val name: String,
    private val config: CircuitBreakerConfig = CircuitBreakerConfig(),
    private val onStateChange: ((oldState: CircuitState, newState: CircuitState) -> Unit)? = null
) {

    companion object {
        private const val TAG = "CircuitBreaker"
    }

    // Current circuit state
    private val stateRef = AtomicReference(CircuitState.CLOSED)

    // Failure count in CLOSED state
    private val failureCountRef = AtomicInteger(0)

    // Success count in HALF_OPEN state
    private val successCountRef = AtomicInteger(0)

    // Timestamp of last failure
    private val lastFailureTimeRef = AtomicLong(0)

    // Number of test attempts in HALF_OPEN state
    private val halfOpenAttemptsRef = AtomicInteger(0)

    /**
     * Current state of the circuit breaker
     */
    val state: CircuitState
        get() = stateRef.get()

    /**
     * Current failure count
     */
    val failureCount: Int
        get() = failureCountRef.get()

    /**
     * Current success count
     */
    val successCount: Int
        get() = successCountRef.get()

    /**
     * Execute an operation with circuit breaker protection
     *
     * @param operation The operation to execute
     * @return Result of the operation, or a failure with CircuitOpenException if the circuit rejects the call
     */
    fun <T> execute(operation: () -> T): Result<T> {
        val currentState = state

        when (currentState) {
            CircuitState.OPEN -> {
                // Check if we should try to recover
                if (shouldAttemptReset()) {
                    // The probe that triggers the switch to HALF_OPEN does not count toward
                    // halfOpenMaxAttempts, because the counter is only incremented on later calls.
                    // With the defaults, this allows 1 + 3 = 4 calls while HALF_OPEN.
                    transitionTo(CircuitState.HALF_OPEN)
                    return executeAndRecord(operation)
                }
                Log.d(TAG, "[$name] Circuit is OPEN, rejecting request")
                return Result.failure(CircuitOpenException("Circuit breaker [$name] is OPEN"))
            }
            CircuitState.HALF_OPEN -> {
                // Allow limited test requests
                val attempts = halfOpenAttemptsRef.incrementAndGet()
                if (attempts > config.halfOpenMaxAttempts) {
                    Log.d(TAG, "[$name] Max HALF_OPEN attempts reached, rejecting")
                    return Result.failure(CircuitOpenException("Circuit breaker [$name] max test attempts exceeded"))
                }
                return executeAndRecord(operation)
            }
            CircuitState.CLOSED -> {
                return executeAndRecord(operation)
            }
        }
    }

    /**
     * Execute operation and record success/failure
     */
    private fun <T> executeAndRecord(operation: () -> T): Result<T> {
        val result = try {
            Result.success(operation())
        } catch (e: Throwable) {
            Result.failure(e)
        }

        if (result.isSuccess) {
            onSuccess()
        }
        // A Result is either success or failure, so exactly one of onSuccess or onFailure runs.
        // Any Throwable is returned to the caller, not rethrown.
        result.exceptionOrNull()?.let { onFailure(it) }

        return result
    }

    /**
     * Record a successful operation
     */
    private fun onSuccess() {
        // This reads the state after the operation ran, so it may differ from the state at
        // admission.
        when (state) {
            CircuitState.HALF_OPEN -> {
                val successes = successCountRef.incrementAndGet()
                Log.d(TAG, "[$name] HALF_OPEN success ($successes/${config.successThreshold})")

                if (successes >= config.successThreshold) {
                    Log.i(TAG, "[$name] Service recovered, closing circuit")
                    transitionTo(CircuitState.CLOSED)
                    resetCounters()
                }
            }
            CircuitState.CLOSED -> {
                // Reset failure count on success
                if (failureCountRef.get() > 0) {
                    Log.d(TAG, "[$name] Success in CLOSED state, resetting failure count")
                    failureCountRef.set(0)
                }
            }
            CircuitState.OPEN -> {
                // Shouldn't happen, but handle gracefully
                Log.w(TAG, "[$name] Unexpected success in OPEN state")
            }
        }
    }

    /**
     * Record a failed operation
     */
    private fun onFailure(error: Throwable) {
        // The timestamp is stamped before the state check, so failures from calls still running
        // while OPEN push back the next reset window.
        lastFailureTimeRef.set(System.currentTimeMillis())

        when (state) {
            CircuitState.CLOSED -> {
                val failures = failureCountRef.incrementAndGet()
                Log.w(TAG, "[$name] Failure in CLOSED state ($failures/${config.failureThreshold}): ${error.message}")

                // A success in CLOSED zeroes the count, so only consecutive failures (5 by
                // default) open the circuit.
                if (failures >= config.failureThreshold) {
                    Log.e(TAG, "[$name] Failure threshold reached, opening circuit")
                    transitionTo(CircuitState.OPEN)
                }
            }
            CircuitState.HALF_OPEN -> {
                Log.w(TAG, "[$name] Failure in HALF_OPEN state, reopening circuit: ${error.message}")
                transitionTo(CircuitState.OPEN)
                // Clearing the counters here means the next HALF_OPEN round starts its success
                // count from zero.
                resetCounters()
            }
            CircuitState.OPEN -> {
                // Already open, just record timestamp
                Log.d(TAG, "[$name] Failure in OPEN state (expected): ${error.message}")
            }
        }
    }

    /**
     * Check if enough time has passed to try recovery
     */
    private fun shouldAttemptReset(): Boolean {
        // Time is measured from the last failure. For example, a failure at T with openDurationMs
        // 60000 allows a probe from T + 60000.
        val timeSinceFailure = System.currentTimeMillis() - lastFailureTimeRef.get()
        return timeSinceFailure >= config.openDurationMs
    }

    /**
     * Transition to a new state
     */
    private fun transitionTo(newState: CircuitState) {
        // getAndSet returns the previous state, so the listener fires only on a real change. If
        // two callers both leave OPEN, the second call is a no-op and does not zero the attempt
        // counter again.
        val oldState = stateRef.getAndSet(newState)
        if (oldState != newState) {
            Log.i(TAG, "[$name] Circuit breaker transition: $oldState → $newState")

            // Reset test attempts on HALF_OPEN entry
            if (newState == CircuitState.HALF_OPEN) {
                halfOpenAttemptsRef.set(0)
            }

            onStateChange?.invoke(oldState, newState)
        }
    }

    /**
     * Reset all counters
     */
    private fun resetCounters() {
        failureCountRef.set(0)
        successCountRef.set(0)
        halfOpenAttemptsRef.set(0)
    }

    /**
     * Manually reset the circuit breaker to CLOSED state
     */
    fun reset() {
        Log.i(TAG, "[$name] Manual circuit reset")
        // Setting the state directly bypasses transitionTo, so onStateChange is not invoked for a
        // manual reset.
        stateRef.set(CircuitState.CLOSED)
        resetCounters()
        lastFailureTimeRef.set(0)
    }

    /**
     * Get current metrics
     */
    fun getMetrics(): CircuitBreakerMetrics {
        // Each field is read separately, so the snapshot may not be consistent under concurrent
        // calls.
        return CircuitBreakerMetrics(
            name = name,
            state = state,
            failureCount = failureCountRef.get(),
            successCount = successCountRef.get(),
            lastFailureTime = lastFailureTimeRef.get(),
            config = config
        )
    }
}
