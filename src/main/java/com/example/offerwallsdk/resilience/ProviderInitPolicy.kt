package com.example.offerwallsdk.resilience

/**
 * Provider Initialization Policy
 *
 * Defines provider-specific timeout and retry behavior.
 */
data class ProviderInitPolicy(
    /** Maximum time to wait for initialization in milliseconds */
    val timeoutMs: Long,

    /** Maximum retry attempts on failure */
    val maxRetries: Int = 2,

    /** Delay between retry attempts in milliseconds */
    val retryDelayMs: Long = 3000L,

    /** Periodic health check interval in milliseconds */
    val healthCheckIntervalMs: Long = 5000L
)
