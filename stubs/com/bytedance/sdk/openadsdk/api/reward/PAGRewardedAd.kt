// Stand-in for the Pangle SDK's rewarded ad (com.bytedance.sdk.openadsdk.api.reward): loadAd fills an ad
// for a non-blank placement id, its bid price in mediaExtraInfo["price"]; show puts it on
// standin.AdScreen, where the user's click, watching to the end and closing come back as listener calls.
package com.bytedance.sdk.openadsdk.api.reward

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PangleStandIn
import standin.AdScreen

class PAGRewardItem(val rewardAmount: Int, val rewardName: String) {
    override fun toString() = "PAGRewardItem($rewardAmount $rewardName)"
}

class PAGRewardedRequest

interface PAGRewardedAdLoadListener {
    fun onError(code: Int, message: String?)

    fun onAdLoaded(ad: PAGRewardedAd)
}

interface PAGRewardedAdInteractionListener {
    fun onAdShowed()

    fun onAdClicked()

    fun onAdDismissed()

    fun onUserEarnedReward(rewardItem: PAGRewardItem?)

    fun onUserEarnedRewardFail(code: Int, message: String?)
}

class PAGRewardedAd private constructor() {
    private var listener: PAGRewardedAdInteractionListener? = null
    private var shown = false

    val mediaExtraInfo: Map<String, Any?> = mapOf("price" to PangleStandIn.price(null))

    /** The price the bid was won at, once [win] was called. */
    var winPrice: Double? = null
        private set

    fun win(price: Double?) {
        winPrice = price
    }

    fun setAdInteractionListener(listener: PAGRewardedAdInteractionListener?) {
        this.listener = listener
    }

    /** Shows once, and only when no other ad covers the screen. */
    fun show(activity: Activity) {
        if (shown) return
        val screenAd = object : AdScreen.Ad {
            override fun onClick() { listener?.onAdClicked() }
            override fun onVideoEnd() { listener?.onUserEarnedReward(PAGRewardItem(1, "reward")) }
            override fun onClose() { listener?.onAdDismissed() }
        }
        if (!AdScreen.show(screenAd)) return
        shown = true
        listener?.onAdShowed()
    }

    companion object {
        @JvmStatic
        fun loadAd(placementId: String, request: PAGRewardedRequest, listener: PAGRewardedAdLoadListener) {
            if (placementId.isBlank()) listener.onError(PangleStandIn.INVALID_PLACEMENT, "placement id is blank")
            else listener.onAdLoaded(PAGRewardedAd())
        }
    }
}
