package com.example.offerwallsdk.unity

import android.util.Log
import com.unity3d.player.UnityPlayer
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import org.json.JSONArray

internal fun List<Boolean>.toJsonArrayString(): String = JSONArray(this).toString()

internal fun resolveEllavexApiKey(): String? {
    // Any failure reading the current activity yields null, so only the fixed candidates are
    // tried.
    val resolvedPackageName = runCatching {
        val activity = UnityPlayer.currentActivity
        activity?.applicationContext?.packageName
    }.getOrNull()

    // The host app's own BuildConfig is tried before the fixed list. distinct() drops it if it
    // repeats a listed class.
    val candidates = buildList {
        if (!resolvedPackageName.isNullOrBlank()) {
            add("$resolvedPackageName.BuildConfig")
        }
        addAll(
            listOf(
                "com.ellavex.sampleapp.BuildConfig",
                "com.example.offerwall.core.BuildConfig",
                "com.ellavex.offerwall.unitysample.BuildConfig",
                "com.unity3d.player.BuildConfig",
                "com.example.offerwallsdk.BuildConfig"
            )
        )
    }

    for (className in candidates.distinct()) {
        try {
            val clazz = Class.forName(className)
            val field = clazz.getField("ELLAVEX_API_KEY")
            // get(null) reads a static field. A non-String value becomes null and the next
            // candidate is tried.
            val key = field.get(null) as? String
            if (!key.isNullOrBlank()) {
                Log.d("UnityOfferwallBridge", "Resolved Ellavex API key from $className")
                return key
            }
        } catch (e: Exception) {
            // Candidate class or field not present; try the next one.
        }
    }

    // Fallback: read from gradle.properties directly
    try {
        // One Properties object is shared, so each file loaded adds to the keys of earlier ones.
        val props = Properties()
        // Relative paths resolve against the process working directory.
        val possiblePaths = listOf(
            File("./gradle.properties"),
            File("../gradle.properties"),
            File(System.getProperty("user.dir"), "gradle.properties"),
            File("../../gradle.properties"),
            File("../../../gradle.properties")
        )

        for (file in possiblePaths) {
            if (file.exists()) {
                props.load(FileInputStream(file))
                val apiKey = props.getProperty("ellavexApiKey")
                if (!apiKey.isNullOrBlank()) {
                    Log.d("UnityOfferwallBridge", "Resolved Ellavex API key from gradle.properties: ${file.absolutePath}")
                    return apiKey
                }
            }
        }
    } catch (e: Exception) {
        // An exception on any file ends the whole scan, so later paths are not tried.
        Log.d("UnityOfferwallBridge", "Could not read gradle.properties: ${e.message}")
    }

    Log.w("UnityOfferwallBridge", "ELLAVEX_API_KEY not found in BuildConfig candidates: $candidates")
    Log.w("UnityOfferwallBridge", "Ellavex API key not found in gradle.properties. SDK will require explicit setEllavexApiKey() or fetchConfig(..., apiKey, ...)")
    return null
}
