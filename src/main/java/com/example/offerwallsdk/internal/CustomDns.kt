package com.example.offerwallsdk.internal

import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Custom DNS resolver.
 * It first tries the system DNS, then falls back to InetAddress.getAllByName if needed
 */
internal class CustomDns : Dns {
    // Public DNS server addresses (not used by the lookup)
    private val googleDns = "8.8.8.8"
    private val cloudflareDns = "1.1.1.1"
    
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            // First try system DNS
            Dns.SYSTEM.lookup(hostname)
        } catch (e: Exception) {
            // Log the error only; don't crash
            Log.e("CustomDns", "System DNS resolution failed for $hostname, trying fallback DNS", e)
            
            // Runs only after the system lookup threw; a second failure ends the lookup.
            try {
                // Fallback to resolution via InetAddress.getAllByName
                val addresses = InetAddress.getAllByName(hostname).toList()
                Log.d("CustomDns", "Resolved $hostname to ${addresses.joinToString { it.hostAddress }}")
                addresses
            } catch (e2: Exception) {
                Log.e("CustomDns", "Fallback DNS resolution failed for $hostname", e2)
                // OkHttp's Dns contract signals lookup failure with UnknownHostException, so any
                // fallback error is rethrown as that type; only its message is kept.
                throw UnknownHostException("Failed to resolve $hostname: ${e2.message}")
            }
        }
    }
}
