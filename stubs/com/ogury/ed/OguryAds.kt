// Stand-in for the Ogury SDK (com.ogury.*): the interstitial and the opt-in (rewarded) video. An ad
// loads once the SDK has started and its ad unit id is set; show puts it on standin.AdScreen, where
// the user's click, watching to the end and closing come back as listener calls. An ad shows once.
package com.ogury.ed

import android.content.Context
import com.ogury.core.OguryError
import com.ogury.sdk.Ogury
import standin.AdScreen

abstract class OguryFullscreenAd internal constructor(val context: Context, val adUnitId: String) {
    private var impressionListener: OguryAdImpressionListener? = null

    var isLoaded: Boolean = false
        private set

    fun setAdImpressionListener(listener: OguryAdImpressionListener?) {
        impressionListener = listener
    }

    /**
     * A load succeeds at once, with no network request, and calls back before it returns. The SDK
     * fetches the ad and reports later.
     */
    fun load() {
        when {
            Ogury.configuration == null -> error(OguryError(OguryError.SDK_NOT_STARTED, "The SDK has not been started"))
            adUnitId.isBlank() -> error(OguryError(OguryError.INVALID_AD_UNIT, "Invalid ad unit id"))
            else -> {
                isLoaded = true
                loaded()
            }
        }
    }

    fun show() {
        if (!isLoaded) return error(OguryError(OguryError.NO_AD_LOADED, "No ad loaded"))
        val screenAd = object : AdScreen.Ad {
            override fun onClick() = clicked()
            override fun onVideoEnd() = videoEnded()
            override fun onClose() = closed()
        }
        if (!AdScreen.show(screenAd)) return error(OguryError(OguryError.SCREEN_BUSY, "Another ad is on screen"))
        isLoaded = false
        displayed()
        impressionListener?.onAdImpression()
    }

    internal abstract fun loaded()
    internal abstract fun error(error: OguryError)
    internal abstract fun displayed()
    internal abstract fun clicked()
    internal open fun videoEnded() {}
    internal abstract fun closed()
}

class OguryInterstitialAd(context: Context, adUnitId: String) : OguryFullscreenAd(context, adUnitId) {
    private var listener: OguryInterstitialAdListener? = null

    fun setListener(listener: OguryInterstitialAdListener?) {
        this.listener = listener
    }

    override fun loaded() { listener?.onAdLoaded() }
    override fun error(error: OguryError) { listener?.onAdError(error) }
    override fun displayed() { listener?.onAdDisplayed() }
    override fun clicked() { listener?.onAdClicked() }
    override fun closed() { listener?.onAdClosed() }
}

class OguryOptinVideoAd(context: Context, adUnitId: String) : OguryFullscreenAd(context, adUnitId) {
    private var listener: OguryOptinVideoAdListener? = null

    fun setListener(listener: OguryOptinVideoAdListener?) {
        this.listener = listener
    }

    override fun loaded() { listener?.onAdLoaded() }
    override fun error(error: OguryError) { listener?.onAdError(error) }
    override fun displayed() { listener?.onAdDisplayed() }
    override fun clicked() { listener?.onAdClicked() }
    /**
     * The reward is always named reward with value 1. The SDK gives the reward set for the ad
     * unit.
     */
    override fun videoEnded() { listener?.onAdRewarded(OguryReward("reward", "1")) }
    override fun closed() { listener?.onAdClosed() }
}
