/*
 * Singleton facade that routes rewarded calls to either a manual or an automatic handler, chosen
 * at init. Before initWith runs, it delegates to a disabled handler. initWith picks the handler,
 * applies the init price floor and registers the handler with the SDK. Each add reapplies the
 * floor from the load params before delegating.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import com.drabenex.xmediator.mediation.levelplay.LevelPlayInitParams
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData

internal object LevelPlayRewardedHandler : LevelPlayRewarded {
    /**
     * This default is used until initWith is called.
     */
    private var rewardedHandler: LevelPlayRewarded = DisabledLevelPlayRewardedHandler()

    fun initWith(initParams: LevelPlayInitParams) {
        // When automaticRewardedDisabled is true, the manual handler is used, and loads are then
        // started by add().
        rewardedHandler = if (initParams.automaticRewardedDisabled) {
            LevelPlayManualRewardedHandler()
        } else {
            LevelPlayAutomaticRewardedHandler()
        }
        setPriceFloorForAdType(IronSource.AD_UNIT.REWARDED_VIDEO, initParams.priceFloor)
        // This must run after the handler is assigned, so the newly chosen handler is the one
        // installed with the SDK.
        register()
    }

    override fun add(
        listener: LevelPlayRewardedListenerCallbacks,
        loadParams: LevelPlayLoadParams
    ) {
        // The floor is set before delegating, because the manual handler starts a load as soon as
        // add() is called.
        setPriceFloorForAdType(IronSource.AD_UNIT.REWARDED_VIDEO, loadParams.priceFloor)
        rewardedHandler.add(listener, loadParams)
    }

    override fun remove(listener: LevelPlayRewardedListenerCallbacks) {
        rewardedHandler.remove(listener)
    }

    override val isReady: Boolean
        get() = rewardedHandler.isReady

    override fun register() {
        rewardedHandler.register()
    }

    override fun onAdImpression(impressionData: ImpressionData) {
        rewardedHandler.onAdImpression(impressionData)
    }
}
