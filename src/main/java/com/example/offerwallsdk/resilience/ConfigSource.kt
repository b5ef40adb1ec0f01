package com.example.offerwallsdk.resilience

/**
 * Origen del snapshot de configuración.
 */
enum class ConfigSource {
    NETWORK,            // Fresco de la API
    CACHE_FRESH,        // Cache no expirado
    CACHE_STALE,        // Cache expirado pero utilizable
    /**
     * Stamped at load time, so age checks treat it as fresh.
     */
    EMERGENCY_SNAPSHOT  // Fallback de emergencia local
}
