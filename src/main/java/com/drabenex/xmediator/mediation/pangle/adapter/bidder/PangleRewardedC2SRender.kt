/*
 * Adapts a Pangle rewarded ad, held from construction, to RewardedAdapter. onLoad only reports the
 * bid win and signals loaded. The interaction listener is attached in onShowed just before show,
 * so callbacks reach the showListener and rewardListener inherited from the base adapter.
 * onDestroy detaches that listener, after which Pangle events are no longer forwarded.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleRewardedC2SRender(
    private var rewardedAd: PAGRewardedAd
) : RewardedAdapter() {

    private val tag = "Rewarded"

    override fun onLoad() {
        // Reports the bid as won, at the price the ad carries
        rewardedAd.win(rewardedAd.mediaExtraInfo["price"] as? Double)
        // Called synchronously in onLoad, because the ad is already in hand and no load request is
        // made.
        loadListener?.onLoaded()
    }

    override fun onShowed(activity: Activity) {
        rewardedAd.apply {
            // Set before show so that callbacks raised during showing have a listener; each
            // showing creates a new listener object.
            setAdInteractionListener(interactionListener())
            show(activity)
        }
    }

    /**
     * Always true, without asking the wrapped ad.
     */
    override fun isReady(): Boolean = true

    override fun onDestroy() = rewardedAd.setAdInteractionListener(null)

    private fun interactionListener() = object : PAGRewardedAdInteractionListener {
        override fun onAdShowed() = XMediatorLogger.debug(Category.pangleBidding) {
            "$tag: onAdShowed"
        }.also {
            showListener?.onShowed()
        }

        override fun onAdClicked() = XMediatorLogger.debug(Category.pangleBidding) {
            "$tag: onAdClicked"
        }.also {
            showListener?.onClicked()
        }

        override fun onAdDismissed() = XMediatorLogger.debug(Category.pangleBidding) {
            "$tag: onAdDismissed"
        }.also {
            showListener?.onDismissed()
        }

        // rewardItem is only logged; onEarnReward is called with no reward details.
        override fun onUserEarnedReward(rewardItem: PAGRewardItem?) {
            XMediatorLogger.info(Category.pangleBidding) {
                "$tag: onUserEarnedReward $rewardItem"
            }
            rewardListener?.onEarnReward()
        }

        // Only logged as a warning; rewardListener is not notified.
        override fun onUserEarnedRewardFail(code: Int, message: String?) = XMediatorLogger.warning(Category.pangleBidding) {
            "$tag: onUserEarnedRewardFail code: $code, message: $message"
        }
    }
}
