/*
 * Immutable configuration with a required key and placement id; every other setting defaults to
 * false, null or an empty fallback list.
 */
package com.example.offerwallsdk.model

data class TapjoyBlock(
    val sdkKey: String,
    val placementId: String,
    val testMode: Boolean = false,
    val testPlacementId: String? = null,
    val serviceUrl: String? = null,
    val placementServiceUrl: String? = null,
    val redirectDomain: String? = null,
    val disableOfferwallGateway: Boolean? = null,
    val fallbackServiceUrls: List<String> = emptyList()
)
