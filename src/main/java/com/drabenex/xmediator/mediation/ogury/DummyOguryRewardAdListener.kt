package com.drabenex.xmediator.mediation.ogury

import com.ogury.core.OguryError
import com.ogury.ed.OguryOptinVideoAdListener
import com.ogury.ed.OguryReward

/**
 * No-op optin video listener, kept so late SDK callbacks, rewards included, have somewhere
 * harmless to land.
 */
internal class DummyOguryRewardAdListener : OguryOptinVideoAdListener {
    override fun onAdClicked() { /* nothing to do */ }

    override fun onAdClosed() { /* nothing to do */ }

    override fun onAdDisplayed() { /* nothing to do */ }

    override fun onAdError(error: OguryError) { /* nothing to do */ }

    override fun onAdLoaded() { /* nothing to do */ }
    
    override fun onAdRewarded(reward: OguryReward) { /* nothing to do */ }
}
