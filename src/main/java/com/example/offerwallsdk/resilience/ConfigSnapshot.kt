/*
 * Wraps a configuration with its capture time, origin and checksum, and classifies it by age,
 * which is recomputed from the current clock on every read.
 */
package com.example.offerwallsdk.resilience

import com.example.offerwallsdk.internal.ConfigResponse

/**
 * Snapshot de configuración con metadata de origen y frescura.
 */
data class ConfigSnapshot(
    val config: ConfigResponse,
    val timestamp: Long,
    val source: ConfigSource,
    val checksum: String
) {
    val ageMs: Long get() = System.currentTimeMillis() - timestamp

    fun isFresh(maxAgeMs: Long = FRESH_THRESHOLD_MS): Boolean = ageMs < maxAgeMs
    /**
     * With the defaults, an age of 2 days is stale but neither fresh nor expired; the lower bound
     * is always the fixed 24-hour threshold.
     */
    fun isStale(maxAgeMs: Long = STALE_THRESHOLD_MS): Boolean = ageMs >= FRESH_THRESHOLD_MS && ageMs < maxAgeMs
    fun isExpired(maxAgeMs: Long = STALE_THRESHOLD_MS): Boolean = ageMs >= maxAgeMs

    companion object {
        const val FRESH_THRESHOLD_MS = 24 * 60 * 60 * 1000L      // 24 horas
        const val STALE_THRESHOLD_MS = 7 * 24 * 60 * 60 * 1000L  // 7 días
    }
}
