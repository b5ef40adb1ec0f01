package com.example.offerwallsdk.resilience

/**
 * Políticas de reintentos configurables.
 */
data class ConfigFetchPolicy(
    val maxRetries: Int = 3,
    val initialDelayMs: Long = 1000L,
    val maxDelayMs: Long = 10000L,
    val backoffMultiplier: Double = 1.5,
    val useCacheIfFailed: Boolean = true,
    val cacheMaxAgeMs: Long = 24 * 60 * 60 * 1000L, // 24 horas
    val allowStaleCache: Boolean = true,
    val staleMaxAgeMs: Long = 7 * 24 * 60 * 60 * 1000L // 7 días
)
