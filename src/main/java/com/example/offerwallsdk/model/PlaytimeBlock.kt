/*
 * Immutable configuration holder with a required SDK hash and three optional strings that default
 * to null.
 */
package com.example.offerwallsdk.model

data class PlaytimeBlock(
    val sdkHash: String,
    val uaNetwork: String? = null,
    val uaChannel: String? = null,
    val placement: String? = null
)
