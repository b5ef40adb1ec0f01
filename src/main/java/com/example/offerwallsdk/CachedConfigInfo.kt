/*
 * Describes a cached config: its JSON text, a timestamp, a source label and its age in
 * milliseconds.
 */
package com.example.offerwallsdk

data class CachedConfigInfo(
    val json: String,
    val timestamp: Long,
    val source: String,
    val ageMs: Long
)
