package com.example.offerwallsdk.internal

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.Properties

/**
 * Looks up the API key, first in the known BuildConfig classes and then in
 * gradle.properties files around the working directory. Returns null when none is found.
 */
internal fun resolveEllavexApiKey(): String? {
    // Candidates are tried in this order, and the first non-blank key wins. distinct() keeps only
    // the first copy of a repeated name.
    val buildConfigClasses = listOf(
        "com.ellavex.sampleapp.BuildConfig",
        "com.example.offerwall.core.BuildConfig",
        "com.ellavex.offerwall.unitysample.BuildConfig",
        "com.unity3d.player.BuildConfig",
        "com.example.offerwallsdk.BuildConfig"
    ).distinct()
    for (className in buildConfigClasses) {
        try {
            // The field is static, so get(null) needs no instance. A non-String value becomes null
            // and is skipped like a missing class or field.
            val key = Class.forName(className).getField("ELLAVEX_API_KEY").get(null) as? String
            if (!key.isNullOrBlank()) {
                Log.d("ResilientBackendClient", "Resolved Acme API key from $className")
                return key
            }
        } catch (e: Exception) {
            // Class or field not present; try the next candidate
        }
    }
    // Reached only when no BuildConfig gave a key. The outer catch turns any failure during the
    // file search into a null result.
    try {
        val properties = Properties()
        val candidatePaths = mutableListOf<String>()
        // user.dir may be unset, in which case only the relative and root-anchored paths below are
        // tried.
        val userDir = System.getProperty("user.dir")
        if (userDir != null) {
            candidatePaths.addAll(
                listOf(
                    "$userDir/gradle.properties",
                    "$userDir/../gradle.properties",
                    "$userDir/../../gradle.properties",
                    "$userDir/../../../gradle.properties"
                )
            )
        }
        // Relative paths resolve against the process working directory.
        candidatePaths.addAll(
            listOf(
                "./gradle.properties",
                "../gradle.properties",
                "../../gradle.properties",
                "../../../gradle.properties"
            )
        )
        candidatePaths.addAll(
            listOf(
                "/gradle.properties",
                "/../gradle.properties",
                "/../../gradle.properties"
            )
        )
        Log.d("ResilientBackendClient", "Searching for gradle.properties in ${candidatePaths.size} paths...")
        // Paths are checked in insertion order, so user.dir-based files are tried before the
        // relative and root ones.
        for (path in candidatePaths.distinct()) {
            val file = File(path)
            Log.d(
                "ResilientBackendClient",
                "Checking path: $path (exists: ${file.exists()}, readable: ${file.canRead()})"
            )
            if (file.exists() && file.canRead()) {
                try {
                    // The same Properties instance is loaded file after file, so values from
                    // earlier files remain unless a later file overrides them.
                    FileInputStream(file).use { properties.load(it) }
                    val apiKey = properties.getProperty("ellavexApiKey")
                    Log.d(
                        "ResilientBackendClient",
                        "Found ellavexApiKey in $path: ${if (!apiKey.isNullOrBlank()) "present" else "null/blank"}"
                    )
                    if (!apiKey.isNullOrBlank()) {
                        Log.d("ResilientBackendClient", "Resolved Acme API key from gradle.properties: $path")
                        return apiKey
                    }
                } catch (e: Exception) {
                    Log.d("ResilientBackendClient", "Could not read gradle.properties at $path: ${e.message}")
                }
            }
        }
    } catch (e: Exception) {
        Log.d("ResilientBackendClient", "Error searching for gradle.properties: ${e.message}")
    }
    Log.w("ResilientBackendClient", "Acme API key not found in BuildConfig or gradle.properties")
    // Callers must handle the case where no key was found.
    return null
}
