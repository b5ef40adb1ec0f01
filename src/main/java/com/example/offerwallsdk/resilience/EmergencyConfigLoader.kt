/*
 * Builds a fallback configuration snapshot from a JSON asset bundled with the app, parsing it with
 * Moshi and tagging it EMERGENCY_SNAPSHOT. Any failure, from a missing asset to JSON that parses
 * to null, makes load() return null instead of throwing.
 */
package com.example.offerwallsdk.resilience

import android.content.Context
import android.util.Log
import com.example.offerwallsdk.internal.ConfigResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest

/**
 * Carga configuración de emergencia desde assets.
 */
internal class EmergencyConfigLoader(private val context: Context) {

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val configAdapter = moshi.adapter(ConfigResponse::class.java)

    /**
     * Carga configuración de emergencia desde assets.
     */
    fun load(): ConfigSnapshot? {
        return try {
            val json = context.assets.open("emergency_config.json")
                .bufferedReader()
                .use { it.readText() }

            val config = configAdapter.fromJson(json)
                ?: return null

            Log.i(TAG, "Emergency config loaded from assets")

            // The timestamp is the load time, not the asset's age, so the snapshot counts as fresh
            // right after loading.
            ConfigSnapshot(
                config = config,
                timestamp = System.currentTimeMillis(),
                source = ConfigSource.EMERGENCY_SNAPSHOT,
                checksum = computeChecksum(json)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load emergency config: ${e.message}")
            null
        }
    }

    private fun computeChecksum(data: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256;
            // if hashing throws, the checksum is empty.
            digest.digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        private const val TAG = "EmergencyConfig"
    }
}
