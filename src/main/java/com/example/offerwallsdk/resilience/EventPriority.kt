package com.example.offerwallsdk.resilience

/**
 * Nivel de prioridad de un evento.
 */
enum class EventPriority(val value: Int) {
    /**
     * A higher value means a higher priority.
     */
    CRITICAL(3),    // Recompensas, config e init de providers
    HIGH(2),        // Show, dismiss, failover, fallos de show
    NORMAL(1);      // Resto de eventos

    companion object {
        /**
         * An unknown value falls back to NORMAL instead of throwing.
         */
        fun fromValue(value: Int): EventPriority =
            entries.find { it.value == value } ?: NORMAL

        /**
         * Exact, case-sensitive match; any unlisted type is NORMAL.
         */
        fun fromEventType(type: String): EventPriority = when (type) {
            "config_error", "init_provider_failed", "rewarded",
            "init_provider_start", "init_provider_success",
            "config_success" -> CRITICAL

            "show_failed", "provider_failover", "content_show",
            "content_dismiss", "provider_available" -> HIGH

            else -> NORMAL
        }
    }
}
