package com.example.offerwallsdk.model

/**
 * Configuration for a single Xsolla block.
 *
 * @property baseUrl The Xsolla web-shop base URL.
 * @property placementId Placement ID for this block.
 * @property displayMode How the offer is presented; defaults to "external".
 * @property deeplinkReturnUrl Return URL used for deep-link round-trips, if any.
 * @property trackingParams Tracking parameters for the offer.
 */
data class XsollaBlock(
    val baseUrl: String,
    val placementId: String,
    val displayMode: String = "external",
    val deeplinkReturnUrl: String? = null,
    val trackingParams: Map<String, String> = emptyMap()
)
