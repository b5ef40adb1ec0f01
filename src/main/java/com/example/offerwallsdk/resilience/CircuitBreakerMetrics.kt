package com.example.offerwallsdk.resilience

/**
 * Metrics snapshot for circuit breaker
 */
data class CircuitBreakerMetrics(
    val name: String,
    val state: CircuitState,
    val failureCount: Int,
    val successCount: Int,
    val lastFailureTime: Long,
    val config: CircuitBreakerConfig
) {
    /**
     * Convert to map
     */
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "state" to state.name,
        "failure_count" to failureCount,
        "success_count" to successCount,
        "last_failure_time" to lastFailureTime,
        "failure_threshold" to config.failureThreshold,
        "success_threshold" to config.successThreshold,
        "open_duration_ms" to config.openDurationMs
    )
}
