package com.example.offerwall.adapter.api

/**
 * `apiKey` + `adUnitId` are required; the remaining fields are optional.
 */
data class NorroViaBlock(
    val apiKey: String,
    val adUnitId: String,
    val title: String? = null,
    val affSub1: String? = null,
    val affSub2: String? = null,
    val affSub3: String? = null,
    val affSub4: String? = null,
    val affSub5: String? = null,
)
