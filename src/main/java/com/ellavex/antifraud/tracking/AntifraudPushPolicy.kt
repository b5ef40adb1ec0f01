package com.ellavex.antifraud.tracking

/**
 * Política configurable de reintentos para las peticiones anti-fraud.
 */
data class AntifraudPushPolicy(
    val maxRetries: Int = 3,
    val initialDelayMs: Long = 2000,
    val maxDelayMs: Long = 30000,
    val backoffMultiplier: Double = 2.0,
    val persistToDisk: Boolean = true,
    val maxQueueSize: Int = 1000,
    val batchSize: Int = 10,
    val flushIntervalMs: Long = 30000,
    val maxRequestAgeMs: Long = 604_800_000 // 7 días
)
