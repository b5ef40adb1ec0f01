/*
 * Reports whether the active network claims internet capability. The check runs on the IO
 * dispatcher and returns false whenever it cannot tell.
 */
package com.example.offerwallsdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Network connectivity check: true when the active network offers internet access.
 */
internal suspend fun checkNetworkConnectivity(context: Context): Boolean = withContext(Dispatchers.IO) {
    try {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities returns false immediately.
        val network = connectivityManager.activeNetwork ?: return@withContext false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@withContext false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: Exception) {
        Log.w("OfferwallSDK", "Error checking network connectivity", e)
        false
    }
}
