/*
 * Value class with a required SDK hash and three nullable strings: UA network, UA channel and
 * placement.
 */
package com.example.offerwall.adapter.api

data class PlaytimeBlock(
    val sdkHash: String,
    val uaNetwork: String?,
    val uaChannel: String?,
    val placement: String?,
)
