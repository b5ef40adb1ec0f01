package com.example.offerwallsdk.resilience

/**
 * Configuration for circuit breaker behavior
 */
data class CircuitBreakerConfig(
    /**
     * Number of failures before opening the circuit
     */
    val failureThreshold: Int = 5,

    /**
     * Number of successes in HALF_OPEN to close the circuit
     */
    val successThreshold: Int = 2,

    /**
     * Duration in milliseconds to keep circuit open before trying half-open
     */
    val openDurationMs: Long = 60_000,

    /**
     * Maximum number of test requests allowed in HALF_OPEN state
     */
    val halfOpenMaxAttempts: Int = 3
)
