/*
 * Represents a config fetch outcome: either a config tagged with its source, or an error noting
 * whether a fallback exists.
 */
package com.example.offerwallsdk.internal

import com.example.offerwallsdk.resilience.ConfigSource

sealed class ConfigFetchResult {
    data class Success(
        val config: ConfigResponse,
        val source: ConfigSource
    ) : ConfigFetchResult()

    data class Failure(
        val error: String,
        val fallbackAvailable: Boolean
    ) : ConfigFetchResult()
}
