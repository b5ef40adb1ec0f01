/*
 * Builds a debug view of the cached config snapshot. It loads the snapshot from ConfigCache, turns
 * its parsed config back into JSON with Moshi, and pairs that JSON with the snapshot's timestamp,
 * source name and age. An empty cache gives null, and so does any exception.
 */
package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.internal.ConfigResponse
import com.example.offerwallsdk.resilience.ConfigCache
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal fun loadCachedConfigInfo(configCache: ConfigCache): CachedConfigInfo? {
    return try {
        configCache.load()?.let { snapshot ->
            val age = System.currentTimeMillis() - snapshot.timestamp
            val moshi: Moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            val adapter = moshi.adapter(ConfigResponse::class.java)
            val rawJson = adapter.toJson(snapshot.config)

            CachedConfigInfo(
                json = rawJson,
                timestamp = snapshot.timestamp,
                source = snapshot.source.name,
                ageMs = age
            )
        }
    } catch (e: Exception) {
        Log.w("OfferwallSDK", "Error loading cached config", e)
        null
    }
}
