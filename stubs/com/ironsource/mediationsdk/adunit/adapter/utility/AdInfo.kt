// Stand-in for the ironSource SDK (com.ironsource.mediationsdk): what the SDK tells about a loaded ad.
package com.ironsource.mediationsdk.adunit.adapter.utility

/** [revenue] is what one impression earns (USD). */
data class AdInfo(
    val auctionId: String,
    val adUnit: String,
    val adNetwork: String,
    val revenue: Double,
    val precision: String
)
