// Stand-in for the ironSource SDK (com.ironsource.mediationsdk.model): a rewarded placement and its reward.
package com.ironsource.mediationsdk.model

data class Placement(val placementName: String, val rewardName: String, val rewardAmount: Int)
