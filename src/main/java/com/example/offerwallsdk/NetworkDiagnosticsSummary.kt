/*
 * Summarises the device's network state for diagnostics: active network and capability flags,
 * transport names, a nullable metered flag, the per-host checks and an optional error.
 */
package com.example.offerwallsdk

data class NetworkDiagnosticsSummary(
    val hasActiveNetwork: Boolean,
    val hasInternetCapability: Boolean,
    val hasValidatedInternet: Boolean,
    val transports: List<String>,
    val isMetered: Boolean?,
    val hostChecks: List<HostConnectivityCheck>,
    val error: String? = null
) {
    /**
     * Both flags are worked out again on each read, and both are false when hostChecks is empty.
     */
    val anyHostResolved: Boolean
        get() = hostChecks.any { it.resolved }

    val anyHostReachable: Boolean
        get() = hostChecks.any { it.reachable }
}
