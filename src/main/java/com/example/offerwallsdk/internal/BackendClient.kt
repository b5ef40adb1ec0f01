/*
 * Turns loosely typed configuration into typed values. readProperty finds a setting in BuildConfig
 * classes or gradle.properties files. The map helpers coerce JSON-like values into String-keyed
 * maps and lists, and collectExperimentPayloads gathers experiment maps through toStringKeyMap.
 * convertOfferwallBlockRaw builds an OfferwallBlock from raw waterfalls. None of these functions
 * keep state.
 */
package com.example.offerwallsdk.internal

import com.example.offerwallsdk.model.AdSpaceWaterfall
import com.example.offerwallsdk.model.OfferwallBlock

/**
 * Looks up the key on each candidate BuildConfig class, then in gradle.properties files. It
 * returns an empty string instead of null and logs nothing.
 */
internal fun readProperty(key: String): String {
    // Try BuildConfig classes
    val candidates = listOf(
        "com.ellavex.sampleapp.BuildConfig",
        "com.example.offerwall.core.BuildConfig",
        "com.ellavex.offerwall.unitysample.BuildConfig",
        "com.unity3d.player.BuildConfig",
        "com.example.offerwallsdk.BuildConfig"
    ).distinct()
    
    // Candidates are tried in list order. A class that is missing, lacks the field, holds a
    // non-String or blank value, or has only an instance field (get(null) then throws) is skipped,
    // so the first non-blank static String wins.
    for (className in candidates) {
        try {
            val clazz = Class.forName(className)
            val field = clazz.getField(key)
            val value = field.get(null) as? String
            if (!value.isNullOrBlank()) {
                return value
            }
        } catch (_: Exception) {}
    }
    
    // Fallback: read from gradle.properties
    try {
        val props = java.util.Properties()
        // Relative entries resolve against the working directory, and the first existing file with
        // a non-blank value for the key wins.
        val searchPaths = listOf(
            java.io.File("./gradle.properties"),
            java.io.File("../gradle.properties"),
            java.io.File(System.getProperty("user.dir"), "gradle.properties"),
            java.io.File("../../gradle.properties"),
            java.io.File("../../../gradle.properties")
        )
        for (file in searchPaths) {
            if (file.exists()) {
                java.io.FileInputStream(file).use { props.load(it) }
                val value = props.getProperty(key)
                if (!value.isNullOrBlank()) {
                    return value
                }
            }
        }
    } catch (_: Exception) {}
    
    return ""
}

internal fun Map<*, *>.toStringKeyMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    for ((key, value) in this) {
        // Non-String keys and keys that are blank after trimming are dropped. Keys that match
        // after trimming collide, so for " a" and "a" the entry iterated last keeps key "a".
        val normalizedKey = (key as? String)?.trim().orEmpty()
        if (normalizedKey.isNotEmpty()) {
            result[normalizedKey] = value
        }
    }
    return result
}

internal fun ConfigResponse.collectExperimentPayloads(): List<Map<String, Any?>> {
    val payloads = mutableListOf<Map<String, Any?>>()
    fun add(value: Map<*, *>?) {
        val normalized = value?.toStringKeyMap() ?: emptyMap()
        if (normalized.isNotEmpty()) {
            payloads.add(normalized)
        }
    }
    // Payloads come out as experiment, then abTest, then each experiments entry and each abTests
    // entry; null or empty maps are skipped.
    add(experiment)
    add(abTest)
    for (value in experiments) {
        add(value)
    }
    for (value in abTests) {
        add(value)
    }
    return payloads
}

private fun Any?.asString(): String? = this as? String

private fun Any?.asBoolean(): Boolean? = this as? Boolean

private fun Any?.asStringList(): List<String> {
    // A List keeps only its String elements, and a lone String becomes a one-item list; anything
    // else, null included, gives an empty list.
    return when (this) {
        is List<*> -> this.filterIsInstance<String>()
        is String -> listOf(this)
        else -> emptyList()
    }
}

internal fun Any?.asStringMap(): Map<String, String> {
    return when (this) {
        is Map<*, *> ->
            this.entries
                .mapNotNull { (key, value) ->
                    val k = key as? String
                    // An entry is kept only when both key and value are Strings, so a numeric
                    // value such as 5 is dropped, not converted.
                    val v = value as? String
                    if (k != null && v != null) k to v else null
                }
                .toMap()
        else -> emptyMap()
    }
}

/**
 * Each waterfall keeps only active providers in ascending priority. sortedBy is stable, so
 * priorities 3, 1, 1 yield both priority-1 providers first, in input order, then the priority-3
 * one.
 */
internal fun convertOfferwallBlockRaw(raw: OfferwallBlockRaw): OfferwallBlock {
    // Parse defaultWaterfall
    val defaultWaterfallConfig = raw.defaultWaterfall
        .filter { it.isActive }
        .sortedBy { it.priority }
        .map { ProviderConfig.toOfferwallConfig(it) }
    
    // Parse adSpaceOverrides
    val adSpaceOverridesConfig = raw.adSpaceOverrides.mapValues { (_, override) ->
        AdSpaceWaterfall(
            enabled = override.enabled,
            waterfall = override.waterfall
                .filter { it.isActive }
                .sortedBy { it.priority }
                .map { ProviderConfig.toOfferwallConfig(it) }
        )
    }
    
    android.util.Log.d("OfferwallSDK", "Parsed OfferwallBlock: defaultWaterfall=${defaultWaterfallConfig.size} providers, adSpaceOverrides=${adSpaceOverridesConfig.keys.joinToString()}")
    
    return OfferwallBlock(
        defaultWaterfall = defaultWaterfallConfig,
        adSpaceOverrides = adSpaceOverridesConfig
    )
}
