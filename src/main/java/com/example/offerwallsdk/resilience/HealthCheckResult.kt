/*
 * Records one component's health check outcome, timestamped at creation by default, and flattens
 * it into a map with snake_case keys and the status's enum name.
 */
package com.example.offerwallsdk.resilience

/**
 * Resultado del health check de un componente.
 */
data class HealthCheckResult(
    val component: String,
    val status: HealthStatus,
    val latencyMs: Long? = null,
    val error: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "component" to component,
        "status" to status.name,
        "latency_ms" to latencyMs,
        "error" to error,
        "timestamp" to timestamp
    )
}
