/*
 * Offerwall settings: app key, offerwall id, a balance flag and an optional currency code.
 */
package com.example.offerwallsdk.model

data class AyetBlock(
    val appKey: String,
    val offerwallId: String,
    val managedUserBalance: Boolean = false,
    val currencyCode: String? = null,
)
