package com.example.offerwallsdk.resilience

/**
 * Resilience State Information
 *
 * Contains current state of SDK resilience systems.
 * Used for diagnostics and monitoring.
 */
data class ResilienceState(
    val operationMode: SdkOperationMode,
    val configSource: ConfigSource,
    val cacheAgeMs: Long?,
    val backendCircuitState: CircuitState,
    val eventPusherCircuitState: CircuitState,
    val eventQueueSize: Int,
    val networkAvailable: Boolean
) {
    /**
     * Converts state to debug metadata map.
     */
    fun toMetadata(): Map<String, Any?> {
        // Enums are stored by name as strings. A null cacheAgeMs stays in the map as a null value
        // rather than dropping the "cache_age_ms" key.
        return mapOf(
            "operation_mode" to operationMode.name,
            "config_source" to configSource.name,
            "cache_age_ms" to cacheAgeMs,
            "backend_circuit_state" to backendCircuitState.name,
            "event_pusher_circuit_state" to eventPusherCircuitState.name,
            "event_queue_size" to eventQueueSize,
            "network_available" to networkAvailable
        )
    }
}
