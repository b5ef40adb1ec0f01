// Stand-in for the Moloco SDK's ad-cap storage (com.moloco.sdk.internal.db): a placement's impression
// counts in its daily and hourly windows, and the store that keeps them.
package com.moloco.sdk.internal.db

data class AdCapRecord(
    val placementId: String,
    val dayImpressions: Int = 0,
    val dayStartTime: Long? = null,
    val hourImpressions: Int = 0,
    val hourStartTime: Long? = null
)

interface AdCapDao {
    suspend fun getAdCap(placementId: String): AdCapRecord?

    suspend fun updateAdCap(placementId: String, resetTime: Long)
}
