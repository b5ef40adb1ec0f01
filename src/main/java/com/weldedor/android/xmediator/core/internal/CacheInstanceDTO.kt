/*
 * Describes one cached ad instance; Gson maps the short JSON keys i, p, c and pr to id, partner,
 * ecpm and priority.
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

internal data class CacheInstanceDTO(
    @SerializedName("i") val id: String,
    @SerializedName("p") val partner: String,
    @SerializedName("c") val ecpm: Double,
    @SerializedName("pr") val priority: Int
)
