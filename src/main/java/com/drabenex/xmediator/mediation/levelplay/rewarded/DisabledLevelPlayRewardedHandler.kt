package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.ironsource.mediationsdk.impressionData.ImpressionData

/**
 * In place until LevelPlay is initialised: nothing is loaded and nothing is ready.
 */
internal class DisabledLevelPlayRewardedHandler : LevelPlayRewarded {
    override val isReady: Boolean = false

    override fun register() {}

    override fun add(listener: LevelPlayRewardedListenerCallbacks, loadParams: LevelPlayLoadParams) {}

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {}

    override fun onAdImpression(impressionData: ImpressionData) {}
}
