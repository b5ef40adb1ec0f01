package com.example.offerwallsdk.resilience

/**
 * Aggregate health report for all SDK components.
 */
data class SdkHealthReport(
    val overallStatus: HealthStatus,
    val components: Map<String, HealthCheckResult>,
    val timestamp: Long = System.currentTimeMillis(),
) {
    /**
     * Convert to Map.
     */
    fun toMap(): Map<String, Any?> {
        // Status becomes its enum name, and each component is converted through its own toMap
        // under the same key.
        return mapOf(
            "overall_status" to overallStatus.name,
            "components" to components.mapValues { it.value.toMap() },
            "timestamp" to timestamp
        )
    }
}
