/*
 * Pairs a default list of OfferwallConfig entries with string-keyed AdSpaceWaterfall overrides,
 * both empty by default.
 */
package com.example.offerwallsdk.model

data class OfferwallBlock(
    val defaultWaterfall: List<OfferwallConfig> = emptyList(),
    val adSpaceOverrides: Map<String, AdSpaceWaterfall> = emptyMap()
)
