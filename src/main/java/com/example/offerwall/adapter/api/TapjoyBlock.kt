/*
 * Carries the Tapjoy settings that ProviderConfig holds in its nullable tapjoy field.
 */
package com.example.offerwall.adapter.api

/**
 * Only sdkKey and placementId lack defaults; test mode starts off and the fallback URL list starts
 * empty.
 */
data class TapjoyBlock(
    val sdkKey: String,
    val placementId: String,
    val testMode: Boolean = false,
    val testPlacementId: String? = null,
    val serviceUrl: String? = null,
    val placementServiceUrl: String? = null,
    val redirectDomain: String? = null,
    val disableOfferwallGateway: Boolean? = null,
    val fallbackServiceUrls: List<String> = emptyList(),
)
