/*
 * Ad space setting: an enabled flag, true by default, plus its offerwall config list.
 */
package com.example.offerwallsdk.model

data class AdSpaceWaterfall(
    val enabled: Boolean = true,
    val waterfall: List<OfferwallConfig> = emptyList(),
)
