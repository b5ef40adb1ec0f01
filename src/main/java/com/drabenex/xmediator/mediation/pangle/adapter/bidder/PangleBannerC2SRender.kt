/*
 * Wraps a Pangle banner ad that already exists when the class is built and presents it through
 * BannerAdapter. load() makes no request. It reports the bid win, attaches an interaction
 * listener, publishes the ad's bannerView as view, and then calls onLoaded before returning. The
 * interaction listener logs each event. It forwards clicks and dismissals to whatever showListener
 * holds at that moment.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleBannerC2SRender(private var bannerAd: PAGBannerAd) : BannerAdapter {

    private val tag = "Banner"
    override var networkImpressionAware: Boolean = false
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null

    override fun load() {
        // Reports the bid as won, at the price the ad carries
        bannerAd.apply {
            // If the key is missing or its value is not a Double, the cast yields null, so win
            // receives null.
            val price = mediaExtraInfo["price"]
            win(price as? Double)
        }
        view = bannerAd.run {
            setAdInteractionListener(interactionListener())
            bannerView
        }
        // Fired synchronously, so loadListener must be set before load() is called or the callback
        // is skipped.
        loadListener?.onLoaded()
    }

    override fun destroy() = bannerAd.destroy()

    private fun interactionListener() = object : PAGBannerAdInteractionListener {
        // Only logged; showListener is not told of impressions here.
        override fun onAdShowed() = XMediatorLogger.debug(Category.pangleBidding) {
            "$tag: onAdShowed"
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
    }
}
