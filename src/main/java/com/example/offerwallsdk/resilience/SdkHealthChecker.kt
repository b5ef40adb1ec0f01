/*
 * Builds a point-in-time health report for the SDK by probing five components: network
 * connectivity, the config cache, the event queue and two circuit breakers. Each probe maps what
 * it reads onto a HealthStatus and wraps it in a HealthCheckResult, and the numeric metric (cache
 * age, queue size or failure count) goes into the latencyMs field. The components are reached
 * through lambdas called afresh on every check, so the report reflects whatever instances exist at
 * that moment, and a null instance counts as UNKNOWN. Every probe catches its own exceptions, so
 * one failing component cannot stop the rest of the report.
 */
package com.example.offerwallsdk.resilience

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

/**
 * Checks health of all SDK components.
 */
class SdkHealthChecker(
    private val context: Context,
    private val getConfigCache: () -> ConfigCache?,
    private val getEventQueue: () -> EventQueue?,
    private val getBackendCircuitBreaker: () -> CircuitBreaker?,
    private val getEventPusherCircuitBreaker: () -> CircuitBreaker?,
) {
    companion object {
        private const val TAG = "SdkHealthChecker"
    }

    /**
     * Runs the probes one after another on the calling coroutine. Only the event-queue probe
     * suspends. The map is keyed by the same names the probes put in their results.
     */
    suspend fun checkHealth(): SdkHealthReport {
        // mutableMapOf keeps insertion order, so the report's components come out in the order the
        // probes run below.
        val checks = mutableMapOf<String, HealthCheckResult>()

        checks["network"] = checkNetwork()
        checks["config_cache"] = checkConfigCache()
        checks["event_queue"] = checkEventQueue()
        checks["backend_circuit"] = checkBackendCircuit()
        checks["event_pusher_circuit"] = checkEventPusherCircuit()

        // The overall status is derived only after all five entries exist, because it looks at
        // every component.
        val overallStatus = determineOverallStatus(checks.values)

        return SdkHealthReport(
            overallStatus = overallStatus,
            components = checks,
        )
    }

    private fun checkNetwork(): HealthCheckResult {
        return try {
            // A safe cast returns null instead of throwing when the service is missing or is of
            // another type, so that case gets its own UNKNOWN result.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as? ConnectivityManager

            if (connectivityManager == null) {
                return HealthCheckResult(
                    "network",
                    HealthStatus.UNKNOWN,
                    error = "ConnectivityManager not available"
                )
            }

            val network = connectivityManager.activeNetwork
            // When there is no active network, capabilities stays null and the probe reports
            // UNHEALTHY.
            val capabilities = network?.let {
                connectivityManager.getNetworkCapabilities(it)
            }

            // Branch order matters: lacking INTERNET is worse than lacking VALIDATED. So a network
            // with internet that is not yet validated is DEGRADED, not UNHEALTHY.
            val status = when {
                capabilities == null -> HealthStatus.UNHEALTHY
                !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                    HealthStatus.UNHEALTHY
                !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                    HealthStatus.DEGRADED
                else -> HealthStatus.HEALTHY
            }

            HealthCheckResult(
                "network",
                status,
                error = if (status != HealthStatus.HEALTHY) "Network not validated" else null
            )
        } catch (e: Exception) {
            // Any exception, including a permission failure from the system service, becomes
            // UNKNOWN with the exception message as the error.
            Log.w(TAG, "Network health check failed", e)
            HealthCheckResult("network", HealthStatus.UNKNOWN, error = e.message)
        }
    }

    private fun checkConfigCache(): HealthCheckResult {
        return try {
            // A null cache means it was never initialized, which reports UNKNOWN rather than
            // unhealthy.
            val cache = getConfigCache()
            if (cache == null) {
                return HealthCheckResult(
                    "config_cache",
                    HealthStatus.UNKNOWN,
                    error = "Cache not initialized"
                )
            }

            val age = cache.getAge()
            // 24 hours is 86,400,000 ms. HEALTHY is below that, DEGRADED is below 7 times that
            // (604,800,000 ms), and UNHEALTHY is anything older.
            val maxAge = 24 * 60 * 60 * 1000L // 24 hours

            when {
                // When the cache reports no age, it is DEGRADED and carries no metric.
                age == null -> HealthCheckResult(
                    "config_cache",
                    HealthStatus.DEGRADED,
                    latencyMs = null
                )
                age < maxAge -> HealthCheckResult(
                    "config_cache",
                    HealthStatus.HEALTHY,
                    latencyMs = age
                )
                // Example: an age of 30 hours (108,000,000 ms) fails the first limit but passes
                // 604,800,000, so it is DEGRADED.
                age < 7 * maxAge -> HealthCheckResult(
                    "config_cache",
                    HealthStatus.DEGRADED,
                    latencyMs = age
                )
                else -> HealthCheckResult(
                    "config_cache",
                    HealthStatus.UNHEALTHY,
                    latencyMs = age,
                    error = "Cache too old"
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Config cache health check failed", e)
            HealthCheckResult("config_cache", HealthStatus.UNKNOWN, error = e.message)
        }
    }

    private suspend fun checkEventQueue(): HealthCheckResult {
        return try {
            val queue = getEventQueue()
            if (queue == null) {
                return HealthCheckResult(
                    "event_queue",
                    HealthStatus.UNKNOWN,
                    error = "Queue not initialized"
                )
            }

            // getSize suspends, which is why this probe and checkHealth are suspend functions.
            val size = queue.getSize()

            // Thresholds: below 500 is HEALTHY, 500 to 799 is DEGRADED, and 800 or more is
            // UNHEALTHY. For example, a size of 650 is DEGRADED, with latencyMs set to 650.
            when {
                size == 0 -> HealthCheckResult("event_queue", HealthStatus.HEALTHY, latencyMs = size.toLong())
                size < 500 -> HealthCheckResult("event_queue", HealthStatus.HEALTHY, latencyMs = size.toLong())
                size < 800 -> HealthCheckResult(
                    "event_queue",
                    HealthStatus.DEGRADED,
                    latencyMs = size.toLong()
                )
                else -> HealthCheckResult(
                    "event_queue",
                    HealthStatus.UNHEALTHY,
                    latencyMs = size.toLong(),
                    error = "Queue near capacity"
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Event queue health check failed", e)
            HealthCheckResult("event_queue", HealthStatus.UNKNOWN, error = e.message)
        }
    }

    private fun checkBackendCircuit(): HealthCheckResult {
        return try {
            val breaker = getBackendCircuitBreaker()
            if (breaker == null) {
                return HealthCheckResult(
                    "backend_circuit",
                    HealthStatus.UNKNOWN,
                    error = "Circuit breaker not initialized"
                )
            }

            // A when expression must be exhaustive, so adding a CircuitState value makes this stop
            // compiling until it is handled. CLOSED, HALF_OPEN and OPEN map to HEALTHY, DEGRADED
            // and UNHEALTHY, and each reports the breaker's failure count.
            when (breaker.state) {
                CircuitState.CLOSED -> HealthCheckResult(
                    "backend_circuit",
                    HealthStatus.HEALTHY,
                    latencyMs = breaker.failureCount.toLong()
                )
                CircuitState.HALF_OPEN -> HealthCheckResult(
                    "backend_circuit",
                    HealthStatus.DEGRADED,
                    latencyMs = breaker.failureCount.toLong()
                )
                CircuitState.OPEN -> HealthCheckResult(
                    "backend_circuit",
                    HealthStatus.UNHEALTHY,
                    latencyMs = breaker.failureCount.toLong(),
                    error = "Circuit is OPEN"
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Backend circuit health check failed", e)
            HealthCheckResult("backend_circuit", HealthStatus.UNKNOWN, error = e.message)
        }
    }

    /**
     * Uses the same state-to-status mapping as the backend probe, only with a different breaker
     * and key. Keep the two in step when changing either.
     */
    private fun checkEventPusherCircuit(): HealthCheckResult {
        return try {
            val breaker = getEventPusherCircuitBreaker()
            if (breaker == null) {
                return HealthCheckResult(
                    "event_pusher_circuit",
                    HealthStatus.UNKNOWN,
                    error = "Circuit breaker not initialized"
                )
            }

            when (breaker.state) {
                CircuitState.CLOSED -> HealthCheckResult(
                    "event_pusher_circuit",
                    HealthStatus.HEALTHY,
                    latencyMs = breaker.failureCount.toLong()
                )
                CircuitState.HALF_OPEN -> HealthCheckResult(
                    "event_pusher_circuit",
                    HealthStatus.DEGRADED,
                    latencyMs = breaker.failureCount.toLong()
                )
                CircuitState.OPEN -> HealthCheckResult(
                    "event_pusher_circuit",
                    HealthStatus.UNHEALTHY,
                    latencyMs = breaker.failureCount.toLong(),
                    error = "Circuit is OPEN"
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Event pusher circuit health check failed", e)
            HealthCheckResult("event_pusher_circuit", HealthStatus.UNKNOWN, error = e.message)
        }
    }

    /**
     * Returns the worst status by precedence: any UNHEALTHY wins, then any DEGRADED. Any remaining
     * non-HEALTHY status, such as UNKNOWN, yields UNKNOWN. Only when all five are HEALTHY is the
     * result HEALTHY.
     */
    private fun determineOverallStatus(results: Collection<HealthCheckResult>): HealthStatus {
        val statuses = results.map { it.status }

        return when {
            statuses.any { it == HealthStatus.UNHEALTHY } -> HealthStatus.UNHEALTHY
            statuses.any { it == HealthStatus.DEGRADED } -> HealthStatus.DEGRADED
            // Example: network HEALTHY, cache DEGRADED and queue UNKNOWN give DEGRADED, because
            // the DEGRADED check runs before this one.
            statuses.any { it != HealthStatus.HEALTHY } -> HealthStatus.UNKNOWN
            else -> HealthStatus.HEALTHY
        }
    }
}
