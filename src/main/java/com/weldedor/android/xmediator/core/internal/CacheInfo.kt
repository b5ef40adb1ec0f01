/*
 * As a data class, its equality and copy cover id, partner, ecpm and priority.
 */
package com.weldedor.android.xmediator.core.internal

internal data class CacheInfo(val id: String, val partner: String, val ecpm: Float, val priority: Int)
