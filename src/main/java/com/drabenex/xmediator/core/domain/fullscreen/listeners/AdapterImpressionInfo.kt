package com.drabenex.xmediator.core.domain.fullscreen.listeners

/** Impression details that a network reports itself (revenue in the network's currency unit). */
data class AdapterImpressionInfo(
    val revenue: Double? = null,
    val precision: String? = null,
    val networkName: String? = null,
    val extras: Map<String, Any?> = emptyMap()
)
