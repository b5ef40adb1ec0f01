// Stand-in for the Ogury SDK (com.ogury.*): the listeners of its full-screen ads, and the reward.
package com.ogury.ed

import com.ogury.core.OguryError

interface OguryInterstitialAdListener {
    fun onAdClicked()
    fun onAdClosed()
    fun onAdDisplayed()
    fun onAdError(error: OguryError)
    fun onAdLoaded()
}

interface OguryOptinVideoAdListener {
    fun onAdClicked()
    fun onAdClosed()
    fun onAdDisplayed()
    fun onAdError(error: OguryError)
    fun onAdLoaded()
    fun onAdRewarded(reward: OguryReward)
}

interface OguryAdImpressionListener {
    fun onAdImpression()
}

class OguryReward(val name: String, val value: String)
