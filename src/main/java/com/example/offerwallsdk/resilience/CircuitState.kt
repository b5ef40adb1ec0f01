package com.example.offerwallsdk.resilience

/**
 * Circuit breaker states
 */
enum class CircuitState {
    /** Normal operation - requests are allowed */
    CLOSED,

    /** Failures reached threshold - requests are blocked */
    OPEN,

    /** Recovery testing - limited requests are allowed */
    HALF_OPEN
}
