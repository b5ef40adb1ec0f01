/*
 * Persists a single ConfigSnapshot in a private SharedPreferences file as Moshi JSON, along with
 * its timestamp, source name and a SHA-256 hex digest of that JSON. save writes all four keys in
 * one editor batch. load reads them back, recomputes the digest, wipes the entries on a mismatch
 * and rebuilds the snapshot. getAge and isStale read only the stored timestamp, so after clear the
 * age becomes null and the cache counts as stale.
 */
package com.example.offerwallsdk.resilience

import android.content.Context
import android.util.Log
import com.example.offerwallsdk.internal.ConfigResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest

/**
 * SharedPreferences-based implementation of ConfigCache.
 *
 * Stores config with timestamp and checksum for integrity validation.
 * Uses Moshi for JSON serialization.
 */
class SharedPreferencesConfigCache(
    context: Context,
    private val prefsName: String = "offerwall_config_cache"
) : ConfigCache {

    companion object {
        private const val TAG = "ConfigCache"
        private const val KEY_CONFIG_JSON = "config_json"
        private const val KEY_TIMESTAMP = "config_timestamp"
        private const val KEY_SOURCE = "config_source"
        private const val KEY_CHECKSUM = "config_checksum"
    }

    /**
     * Taking the application context keeps this long-lived cache from holding on to a caller's
     * Activity or other short-lived Context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val configAdapter = moshi.adapter(ConfigResponse::class.java)

    override fun save(snapshot: ConfigSnapshot): Boolean {
        return try {
            val json = configAdapter.toJson(snapshot.config)
            val checksum = computeChecksum(json)

            // apply() commits to memory at once and writes to disk in the background, so a true
            // result does not mean the disk write has finished.
            prefs.edit()
                .putString(KEY_CONFIG_JSON, json)
                .putLong(KEY_TIMESTAMP, snapshot.timestamp)
                .putString(KEY_SOURCE, snapshot.source.name)
                .putString(KEY_CHECKSUM, checksum)
                .apply()

            Log.d(TAG, "Config cached successfully (age=0ms, source=${snapshot.source})")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache config", e)
            false
        }
    }

    override fun load(): ConfigSnapshot? {
        return try {
            // A missing JSON or source key means nothing is cached, so this returns null without
            // clearing anything.
            val json = prefs.getString(KEY_CONFIG_JSON, null) ?: return null
            val timestamp = prefs.getLong(KEY_TIMESTAMP, 0L)
            val sourceName = prefs.getString(KEY_SOURCE, null) ?: return null
            val storedChecksum = prefs.getString(KEY_CHECKSUM, null)

            // Verify integrity
            val computedChecksum = computeChecksum(json)
            // A missing stored checksum skips the check; only a stored digest that differs from
            // the recomputed one clears the cache.
            if (storedChecksum != null && storedChecksum != computedChecksum) {
                Log.w(TAG, "Cache integrity check failed, checksum mismatch")
                clear()
                return null
            }

            val config = configAdapter.fromJson(json) ?: return null
            // An unrecognised stored source name falls back to CACHE_FRESH instead of discarding
            // an otherwise valid snapshot.
            val source = try {
                ConfigSource.valueOf(sourceName)
            } catch (e: IllegalArgumentException) {
                ConfigSource.CACHE_FRESH
            }

            ConfigSnapshot(config, timestamp, source, computedChecksum).also {
                Log.d(TAG, "Config loaded from cache (age=${it.ageMs}ms, source=$source)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cached config", e)
            null
        }
    }

    override fun getAge(): Long? {
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0L)
        return if (timestamp > 0L) {
            System.currentTimeMillis() - timestamp
        } else {
            null
        }
    }

    override fun isStale(maxAgeMs: Long): Boolean {
        // With no stored timestamp the cache is always stale, and an age equal to the limit also
        // counts as stale: an age of 60000 with maxAgeMs 60000 returns true.
        val age = getAge() ?: return true
        return age >= maxAgeMs
    }

    override fun clear() {
        prefs.edit()
            .remove(KEY_CONFIG_JSON)
            .remove(KEY_TIMESTAMP)
            .remove(KEY_SOURCE)
            .remove(KEY_CHECKSUM)
            .apply()
        Log.d(TAG, "Config cache cleared")
    }

    /**
     * Computes SHA-256 checksum for integrity verification.
     */
    private fun computeChecksum(data: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(data.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so the 32-byte digest turns into a
            // 64-character string.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to compute checksum", e)
            ""
        }
    }
}
