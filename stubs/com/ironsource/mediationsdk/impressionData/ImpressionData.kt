// Stand-in for the ironSource SDK (com.ironsource.mediationsdk): impression-level revenue data,
// reported for every ad unit to the listeners added with IronSource.addImpressionDataListener.
package com.ironsource.mediationsdk.impressionData

/** [adUnit] is "interstitial", "rewarded_video" or "banner"; [revenue] is this impression's (USD). */
data class ImpressionData(
    val auctionId: String,
    val adUnit: String,
    val adNetwork: String?,
    val placement: String?,
    val revenue: Double?,
    val precision: String?
)

fun interface ImpressionDataListener {
    fun onImpressionSuccess(impressionData: ImpressionData?)
}
