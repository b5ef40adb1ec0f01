/*
 * Immutable configuration with a required key and secret; other fields default to null or an empty
 * map.
 */
package com.example.offerwallsdk.model

data class TyradsBlock(
    val apiKey: String,
    val apiSecret: String,
    val encKey: String? = null,
    val mediaSource: String? = null,
    val userSegments: Map<String, String> = emptyMap(),
    val languageCode: String? = null
)
