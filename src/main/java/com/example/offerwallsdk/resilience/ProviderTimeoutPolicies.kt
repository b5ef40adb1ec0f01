package com.example.offerwallsdk.resilience

/**
 * SDK Timeout Policy Configuration
 *
 * Defines provider-specific timeout and retry behavior.
 */
object ProviderTimeoutPolicies {

    /**
     * Default policy for unknown or unspecified providers.
     */
    val DEFAULT = ProviderInitPolicy(
        timeoutMs = 30000L,      // 30 seconds default timeout
        maxRetries = 2,           // Retry twice before giving up
        retryDelayMs = 3000L      // 3 seconds between retries
    )

    /**
     * TapJoy policy - longest timeout.
     */
    val TAPJOY = ProviderInitPolicy(
        timeoutMs = 60000L,       // 60 seconds
        maxRetries = 2,
        retryDelayMs = 5000L      // 5 seconds between retries
    )

    /**
     * AyetStudios policy - moderate timeout.
     */
    val AYET = ProviderInitPolicy(
        timeoutMs = 30000L,       // 30 seconds
        maxRetries = 2,
        retryDelayMs = 2000L
    )

    /**
     * Playtime/Adjoe policy.
     */
    val PLAYTIME = ProviderInitPolicy(
        timeoutMs = 30000L,       // 30 seconds
        maxRetries = 2,
        retryDelayMs = 2000L
    )

    /**
     * Xsolla policy - shortest timeout.
     */
    val XSOLLA = ProviderInitPolicy(
        timeoutMs = 15000L,       // 15 seconds
        maxRetries = 1,
        retryDelayMs = 1000L
    )

    /**
     * Digital Turbine policy.
     */
    val DIGITAL_TURBINE = ProviderInitPolicy(
        timeoutMs = 45000L,       // 45 seconds
        maxRetries = 3,
        retryDelayMs = 3000L
    )

    /**
     * Get policy for a provider by name.
     *
     * Matching is case-insensitive and supports naming variants:
     * - Underscores or dashes are normalized (e.g., DIGITAL_TURBINE == DIGITAL-TURBINE)
     * - Partial matches are supported for common provider identifiers
     *
     * @param providerName Provider name (e.g., "TAPJOY", "AYET")
     * @return ProviderInitPolicy for the provider
     */
    fun forProvider(providerName: String): ProviderInitPolicy {
        // Locale-independent uppercasing, so " digital-turbine " becomes "DIGITAL_TURBINE"; a
        // blank name becomes "" and falls through to DEFAULT.
        val normalized = providerName
            .trim()
            .uppercase()
            .replace("-", "_") // Normalize dashes to underscores

        // The first matching branch wins and matches are substrings, so "TAPJOY_XSOLLA" gets
        // TAPJOY. Digital Turbine needs both words in any order or spacing, e.g. "DIGITALTURBINE".
        return when {
            // TapJoy: Check for variants
            normalized.contains("TAPJOY") -> TAPJOY

            // Digital Turbine: Check for variants (underscore/dash normalized)
            normalized.contains("DIGITAL") && normalized.contains("TURBINE") -> DIGITAL_TURBINE

            // AyetStudios: Check for partial match
            normalized.contains("AYET") -> AYET

            // Playtime/Adjoe: Check for variants
            normalized.contains("PLAYTIME") || normalized.contains("ADJOE") -> PLAYTIME

            // Xsolla: Check for partial match
            normalized.contains("XSOLLA") -> XSOLLA

            // Unknown provider: Use default
            else -> DEFAULT
        }
    }
}
