/*
 * Immutable value holder grouping one block's URL, placement and tracking settings.
 */
package com.example.offerwall.adapter.api

/**
 * Only displayMode has a default; deeplinkReturnUrl alone may be null.
 */
data class XsollaBlock(
    val baseUrl: String,
    val placementId: String,
    val displayMode: String = "external",
    val deeplinkReturnUrl: String?,
    val trackingParams: Map<String, String>,
)
