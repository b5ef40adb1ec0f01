/*
 * Requests a Pangle banner for a placement and size, then adapts the loaded ad to BannerAdapter.
 * load starts PAGBannerAd.loadAd and returns, and the outcome comes back through the load
 * listener. On failure that listener reports a RequestFailed error. On success it attaches the
 * interaction listener, publishes bannerView as view, keeps the ad and calls onLoaded. destroy
 * releases the kept ad and clears view. Interaction events are logged, with clicks and dismissals
 * forwarded to showListener.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.pangle

internal class PangleBannerAdapter(
    private val pangleLoadParams: PangleLoadParams,
    private val bannerSize: BannerSize
) : BannerAdapter {
    private val tag = "Banner"

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false
    override var view: View? = null

    /**
     * Null until onAdLoaded runs; kept so that destroy can release it.
     */
    private var bannerAd: PAGBannerAd? = null

    override fun load() {
        XMediatorLogger.debug(Category.pangle) {
            "$tag: onLoad"
        }
        // Builds the size and a fresh load listener on each call; results arrive through that
        // listener, not as a return value.
        PAGBannerAd.loadAd(pangleLoadParams.placementId, PAGBannerRequest(getBannerSize()), makeAdLoadListener())
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.pangle) {
            "$tag: onDestroy"
        }
        // If no ad has loaded yet, only view is cleared.
        bannerAd?.destroy()
        view = null
    }

    /**
     * Copies width and height unchanged; for example, a 320 by 50 BannerSize becomes
     * PAGBannerSize(320, 50).
     */
    private fun getBannerSize(): PAGBannerSize =
        PAGBannerSize(bannerSize.width, bannerSize.height)

    private fun makeAdLoadListener() = object : PAGBannerAdLoadListener {
        override fun onError(code: Int, message: String?) = XMediatorLogger.warning(Category.pangle) {
            "$tag: onError code: $code, message: $message"
        }.also {
            // Pangle's code and its possibly null message go into the error as they are.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = code, message = message))
        }

        override fun onAdLoaded(ad: PAGBannerAd) {
            XMediatorLogger.info(Category.pangle) {
                "$tag: onAdLoaded"
            }
            // The listener and view are set before onLoaded, so the caller sees a usable view when
            // notified.
            ad.setAdInteractionListener(interactionListener())
            view = ad.bannerView
            bannerAd = ad
            loadListener?.onLoaded()
        }
    }

    private fun interactionListener() = object : PAGBannerAdInteractionListener {
        // Only logged; impressions are not forwarded to showListener.
        override fun onAdShowed() = XMediatorLogger.debug(Category.pangle) {
            "$tag: onAdShowed"
        }

        override fun onAdClicked() = XMediatorLogger.debug(Category.pangle) {
            "$tag: onAdClicked"
        }.also {
            showListener?.onClicked()
        }

        override fun onAdDismissed() = XMediatorLogger.debug(Category.pangle) {
            "$tag: onAdDismissed"
        }.also {
            showListener?.onDismissed()
        }

    }
}
