package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.ironsource.mediationsdk.impressionData.ImpressionData

/**
 * A way of running LevelPlay rewarded video: the adapters add their listener to load and remove it
 * when destroyed.
 */
internal interface LevelPlayRewarded {
    val isReady: Boolean

    fun register()

    fun add(listener: LevelPlayRewardedListenerCallbacks, loadParams: LevelPlayLoadParams)

    fun remove(listener: LevelPlayRewardedListenerCallbacks)

    fun onAdImpression(impressionData: ImpressionData)
}
