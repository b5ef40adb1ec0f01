package com.drabenex.xmediator.core.api.entities

/** Publisher-provided custom targeting data, sent with each waterfall request. */
data class CustomProperties(val all: Map<String, Any?> = emptyMap())
