/*
 * Wraps a Facebook Audience Network AdView as a BannerAdapter. load creates the AdView and exposes
 * it through view. It then starts a load whose config carries the shared adListener and, when
 * present, the bid payload. The listener reports load success or failure to loadListener, and
 * clicks and impressions to showListener. Events that arrive while the matching listener is null
 * are dropped, and destroy releases the AdView.
 */
package com.drabenex.xmediator.mediation.facebook

import android.content.Context
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdView

private const val TAG = "Banner"

internal class FacebookBannerAdapter(
    private val applicationContext: Context,
    private val params: FacebookLoadParams
) : BannerAdapter {

    /**
     * Set to true; this adapter reports network impressions itself through onLoggingImpression.
     */
    override var networkImpressionAware: Boolean = true
    /**
     * Kept separately from view so the AdView-typed reference can be loaded and destroyed.
     */
    private var adView: AdView? = null
    override var view: View? = null
    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null

    private val adListener: AdListener = object : AdListener {
        override fun onError(ad: Ad?, error: AdError) {
            XMediatorLogger.info(Category.facebook) {
                "Banner onError placement ${params.placementId} with ${error.errorCode}/${error.errorMessage}"
            }
            // The Facebook error code is carried inside RequestFailed, so the caller sees the
            // network's reason for the failure.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode))
        }

        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) {
                "Banner onAdLoaded placement ${params.placementId}"
            }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onAdClicked(ad: Ad?) {
            XMediatorLogger.debug(Category.facebook) {
                "Banner onAdClicked placement ${params.placementId}"
            }
            showListener?.onClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            XMediatorLogger.debug(Category.facebook) {
                "Banner onLoggingImpression placement ${params.placementId}"
            }
            showListener?.onNetworkImpression()
        }
    }

    override fun load() {
        XMediatorLogger.debug(Category.facebook) {
            "Banner call load placement ${params.placementId}"
        }
        // Each call to load builds a new AdView and replaces the view exposed to the caller.
        adView = AdView(applicationContext, params.placementId, params.payload)
        view = adView
        // The bid payload is passed both to the AdView constructor and to the load config built
        // below.
        adView?.let { it.loadAd(it.buildLoadAdConfig(params.payload)) }
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.facebook) {
            "Banner call destroy placement ${params.placementId}"
        }
        // Before load, adView is null and this call does nothing.
        adView?.destroy()
    }

    private fun AdView.buildLoadAdConfig(payload: String?): AdView.AdViewLoadConfig {
        XMediatorLogger.debug(Category.facebook) {
            "Banner buildLoadAdConfig placement ${params.placementId} with payload $payload"
        }
        val buildLoadAdConfig = buildLoadAdConfig().apply {
            withAdListener(adListener)
            // A bid is attached only when the payload is non-null.
            payload?.let { withBid(it) }
        }
        return buildLoadAdConfig.build()
    }
}
