package com.drabenex.xmediator.core.api.entities

/** The publisher's consent settings; null where not given. */
data class ConsentInformation(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
    val isChildDirected: Boolean? = null
)
