/*
 * Holds a network name with its eCPM, session counter and timestamp as plain immutable data.
 */
package com.weldedor.android.xmediator.core.internal

data class WaterfallNetwork(
    val ecpm: Float,
    val network: String,
    val sessionCounter: Long,
    val timestamp: Long,
)
