package com.drabenex.xmediator.core.domain.fullscreen.listeners

/** What an adapter reports about a loaded ad; extras may carry "reported_ecpm". */
data class AdapterLoadInfo(
    val creativeId: String? = null,
    val networkName: String? = null,
    val extras: Map<String, Any?> = emptyMap(),
    val adunitId: String? = null,
    val partnerId: String? = null
)
