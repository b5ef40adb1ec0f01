/*
 * Immutable value class holding two required, non-null strings: an app key and an offerwall ID.
 */
package com.example.offerwall.adapter.api

data class AyetBlock(
    val appKey: String,
    val offerwallId: String,
)
