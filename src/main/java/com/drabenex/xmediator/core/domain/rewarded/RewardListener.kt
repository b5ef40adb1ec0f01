package com.drabenex.xmediator.core.domain.rewarded

/** Told by a rewarded adapter when the user has earned the reward. */
interface RewardListener {
    fun onEarnReward()
}
