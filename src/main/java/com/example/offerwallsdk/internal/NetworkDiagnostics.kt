/*
 * Takes a snapshot of the device's active network and tests each given host with a DNS lookup and
 * a TCP connect to port 443, logging both and returning them in one summary. collect normalizes
 * the host strings through extractHost, removes duplicates, then runs testHost on each host in
 * turn. Failures are recorded as message strings in the results instead of being thrown. All DNS
 * and socket work blocks the calling thread.
 */
package com.example.offerwallsdk.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.offerwallsdk.HostConnectivityCheck
import com.example.offerwallsdk.NetworkDiagnosticsSummary
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Locale

internal object NetworkDiagnostics {

    private const val TAG = "OfferwallNetDiag"
    /**
     * This timeout applies to each address, so a host with three addresses that all time out can
     * take about six seconds plus lookup time.
     */
    private const val SOCKET_TIMEOUT_MS = 2_000

    fun collect(context: Context, hosts: List<String>): NetworkDiagnosticsSummary {
        // With as?, a missing or unexpected service gives null instead of throwing, and the branch
        // below handles that case.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        var hasActive = false
        var hasInternetCapability = false
        var isValidated = false
        val transports = mutableListOf<String>()
        // Stays null when inspection fails early, so callers can tell "unknown" apart from a real
        // false.
        var metered: Boolean? = null
        var networkError: String? = null

        if (connectivityManager == null) {
            Log.w(TAG, "ConnectivityManager not available")
            networkError = "ConnectivityManager not available"
        } else {
            try {
                val network = connectivityManager.activeNetwork
                hasActive = network != null
                // With no active network there are no capabilities, so the flags stay false and
                // transports stays empty.
                val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
                if (capabilities != null) {
                    hasInternetCapability = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    // Each transport is checked on its own, so a VPN over Wi-Fi reports both
                    // "WIFI" and "VPN".
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        transports.add("WIFI")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        transports.add("CELLULAR")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        transports.add("ETHERNET")
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        transports.add("VPN")
                    }
                }
                metered = connectivityManager.isActiveNetworkMetered
            } catch (security: SecurityException) {
                // Values set before the exception are kept, so hasActive can be true while metered
                // is still null.
                networkError = "Missing permission to inspect network state: ${security.message}"
                Log.w(TAG, networkError)
            } catch (throwable: Throwable) {
                networkError = "Unexpected error inspecting network state: ${throwable.message}"
                Log.w(TAG, networkError)
            }
        }

        val hostsToCheck = hosts
            .mapNotNull { extractHost(it) }
            .distinct()
        val hostChecks = hostsToCheck.map { host ->
            testHost(host).also { result ->
                Log.i(
                    TAG,
                    "Host check -> $host resolved=${result.resolved} reachable=${result.reachable} error=${result.errorMessage}",
                )
            }
        }

        Log.i(
            TAG,
            "Network capabilities -> active=$hasActive internetCap=$hasInternetCapability validated=$isValidated transports=${transports.joinToString().ifEmpty { "none" }} metered=$metered",
        )

        return NetworkDiagnosticsSummary(
            hasActive,
            hasInternetCapability,
            isValidated,
            transports,
            metered,
            hostChecks,
            networkError,
        )
    }

    private fun extractHost(input: String?): String? {
        if (input.isNullOrBlank()) {
            return null
        }
        val trimmed = input.trim()
        val uri = runCatching {
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                URI(trimmed)
            } else {
                URI("https://$trimmed")
            }
        }.getOrNull()
        // If parsing throws or finds no host, the whole trimmed input is used, including any port
        // or path.
        val host = uri?.host ?: trimmed
        return host.lowercase(Locale.ROOT)
    }

    private fun testHost(host: String): HostConnectivityCheck {
        var resolved = false
        var connected = false
        var failureMessage: String? = null
        try {
            val addresses = InetAddress.getAllByName(host)
            // getAllByName throws for an unknown host instead of returning an empty array, so a
            // failed lookup reaches the outer catch.
            resolved = addresses.isNotEmpty()
            // Try each resolved address on port 443 until one accepts a connection.
            for (address in addresses) {
                try {
                    Socket().use { socket ->
                        socket.connect(
                            InetSocketAddress(address, 443),
                            SOCKET_TIMEOUT_MS,
                        )
                        // The socket is closed by use right after connecting, so this only tests
                        // reachability; no TLS or HTTP exchange takes place.
                        connected = true
                    }
                } catch (error: Exception) {
                    // The message is not cleared after a later success, so a reachable result can
                    // still carry an earlier address's error.
                    failureMessage = error.message
                }
                if (connected) {
                    break
                }
            }
        } catch (error: Exception) {
            // A lookup failure ends here, leaving both resolved and connected false.
            failureMessage = error.message
        }
        return HostConnectivityCheck(
            host,
            resolved,
            connected,
            failureMessage,
        )
    }
}
