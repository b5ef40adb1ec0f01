package com.example.offerwallsdk.resilience

import com.example.offerwallsdk.internal.EventPushPolicy

/**
 * Main SDK resilience configuration.
 *
 * This configuration controls timeout, retry, and circuit breaker behavior
 * in the SDK. It provides sensible defaults while allowing customization for
 * specific use cases.
 *
 * ## Design Principles
 *
 * ### 1. Centralized Configuration
 * All resilience settings in one place for easy tuning and testing.
 *
 * ### 2. Provider-Specific Policies
 * Each provider can have its own initialization policy; providers without
 * an entry fall back to the default policy.
 */
data class SdkResilienceConfig(
    /**
     * Configuration fetch policy.
     */
    val configFetchPolicy: ConfigFetchPolicy = ConfigFetchPolicy(),

    /**
     * Event push policy.
     */
    val eventPushPolicy: EventPushPolicy = EventPushPolicy(),

    /**
     * Provider-specific initialization policies.
     */
    val providerInitPolicies: Map<String, ProviderInitPolicy> = mapOf(
        "TAPJOY" to ProviderTimeoutPolicies.TAPJOY,
        "DIGITAL_TURBINE" to ProviderTimeoutPolicies.DIGITAL_TURBINE,
        "AYET" to ProviderTimeoutPolicies.AYET,
        "PLAYTIME" to ProviderTimeoutPolicies.PLAYTIME,
        "XSOLLA" to ProviderTimeoutPolicies.XSOLLA
    ),

    /**
     * Backend circuit breaker configuration.
     */
    val backendCircuitBreakerConfig: CircuitBreakerConfig = CircuitBreakerConfig(
        failureThreshold = 5,
        successThreshold = 2,
        openDurationMs = 60_000L
    ),

    /**
     * Event pusher circuit breaker configuration.
     */
    val eventPusherCircuitBreakerConfig: CircuitBreakerConfig = CircuitBreakerConfig(
        failureThreshold = 3,
        successThreshold = 2,
        openDurationMs = 30_000L
    ),

    /**
     * Whether to enable emergency snapshots.
     */
    val enableEmergencySnapshot: Boolean = true,

    /**
     * Whether to enable health checks.
     */
    val enableHealthChecks: Boolean = true,

    /**
     * Health check interval in milliseconds.
     */
    val healthCheckIntervalMs: Long = 5 * 60_000L,

    /**
     * Whether to enable verbose logging for debugging.
     */
    val verboseLogging: Boolean = false
) {
    /**
     * Presets override only the arguments they name, and every other field keeps the defaults
     * above. A supplied providerInitPolicies map replaces the default map instead of merging with
     * it, so PATIENT has no XSOLLA entry and XSOLLA falls back to ProviderTimeoutPolicies.DEFAULT
     * there.
     */
    companion object {
        /**
         * Default configuration with sensible defaults.
         */
        val DEFAULT = SdkResilienceConfig()

        /**
         * Aggressive configuration for time-critical scenarios.
         *
         * Few retries with short delays, quick circuit breaking and verbose logging.
         */
        val AGGRESSIVE = SdkResilienceConfig(
            configFetchPolicy = ConfigFetchPolicy(
                maxRetries = 2,
                initialDelayMs = 500L,
                maxDelayMs = 5_000L
            ),
            backendCircuitBreakerConfig = CircuitBreakerConfig(
                failureThreshold = 3,
                successThreshold = 1,
                openDurationMs = 30_000L
            ),
            verboseLogging = true
        )

        /**
         * Patient configuration for reliability over speed.
         *
         * Long provider timeouts, more retries, forgiving circuit breaking.
         */
        val PATIENT = SdkResilienceConfig(
            configFetchPolicy = ConfigFetchPolicy(
                maxRetries = 5,
                initialDelayMs = 2_000L,
                maxDelayMs = 30_000L,
                backoffMultiplier = 2.0
            ),
            providerInitPolicies = mapOf(
                "TAPJOY" to ProviderInitPolicy(
                    timeoutMs = 90_000L,
                    maxRetries = 3
                ),
                "DIGITAL_TURBINE" to ProviderInitPolicy(
                    timeoutMs = 60_000L,
                    maxRetries = 4
                ),
                "AYET" to ProviderInitPolicy(
                    timeoutMs = 45_000L,
                    maxRetries = 3
                ),
                "PLAYTIME" to ProviderInitPolicy(
                    timeoutMs = 45_000L,
                    maxRetries = 3
                )
            ),
            backendCircuitBreakerConfig = CircuitBreakerConfig(
                failureThreshold = 10,
                successThreshold = 3,
                openDurationMs = 120_000L
            )
        )
    }

    /**
     * Gets provider-specific initialization policy with fallback to default.
     *
     * @param providerName Provider name (case-insensitive)
     * @return ProviderInitPolicy for the provider, or DEFAULT if not found
     */
    fun getProviderPolicy(providerName: String): ProviderInitPolicy {
        // Names are compared in normalized form: surrounding whitespace is dropped, letters are
        // uppercased and hyphens become underscores, so " digital-turbine " becomes
        // "DIGITAL_TURBINE". Map keys must already be in this form or they never match. Kotlin's
        // uppercase() does not depend on the device locale.
        val normalizedName = providerName.trim().uppercase().replace("-", "_")
        // An unrecognized name gets ProviderTimeoutPolicies.DEFAULT rather than an error, so a
        // misspelled key quietly produces default timeouts and retries.
        return providerInitPolicies[normalizedName] ?: ProviderTimeoutPolicies.DEFAULT
    }
}
