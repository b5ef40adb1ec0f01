/*
 * Wraps a Chartboost Mediation (Helium) banner in the mediator's BannerAdapter contract for
 * postbid loading. load() builds a HeliumBannerAd from the placement name and converted banner
 * size, exposes it as the view, and starts loading. The SDK's onAdCached callback goes through
 * handleLoadResult, which reports either a failure or a success to loadListener. A success needs a
 * numeric "price" in the winning bid info, which is passed on as the reported eCPM. Click and
 * impression callbacks go to showListener, so any callback that arrives while a listener is still
 * null is not delivered.
 */
package com.drabenex.xmediator.mediation.helium.adapter

import android.content.Context
import android.view.View

import com.chartboost.heliumsdk.ad.HeliumBannerAd
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.helium.XMediatorHeliumMediationNetwork
import com.drabenex.xmediator.mediation.helium.entities.HeliumBannerResult
import com.drabenex.xmediator.mediation.helium.entities.getPartnerId
import com.drabenex.xmediator.mediation.helium.entities.PostbidBannerParams
import com.drabenex.xmediator.mediation.helium.utils.heliumPostbid
import com.drabenex.xmediator.mediation.helium.utils.toHeliumBannerSize
import com.drabenex.xmediator.mediation.helium.utils.requestFailed

class HeliumBannerPostbidAdapter(
    private val context: Context,
    private val params: PostbidBannerParams
) : BannerAdapter {

    /**
     * Holds the SDK ad created by load so destroy can release it; it stays null until load runs,
     * so destroy before load does nothing.
     */
    private var heliumBannerAd: HeliumBannerAd? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null
    /**
     * Impressions come from the SDK's onAdImpressionRecorded callback, which is forwarded as
     * onNetworkImpression.
     */
    override var networkImpressionAware: Boolean = true

    /**
     * One listener instance is shared by every HeliumBannerAd this adapter creates, so all of
     * their callbacks reach the same load and show listeners.
     */
    private val listener = object : HeliumBannerAdListener {
        override fun onAdCached(
            placementName: String,
            loadId: String,
            winningBidInfo: Map<String, String>,
            error: ChartboostMediationAdException?
        ) {
            XMediatorLogger.debug(Category.heliumPostbid) { "onAdCached: Placement Name: $placementName" }
            // The load id is only forwarded when running in hybrid mode
            handleLoadResult(
                HeliumBannerResult(
                    winningBidInfo,
                    if (XMediatorHeliumMediationNetwork.hybridMode) loadId else null,
                    error
                )
            )
        }

        override fun onAdClicked(placementName: String) {
            XMediatorLogger.debug(Category.heliumPostbid) { "Banner onAdClicked: Placement Name: $placementName" }
            showListener?.onClicked()
        }

        override fun onAdImpressionRecorded(placementName: String) {
            XMediatorLogger.debug(Category.heliumPostbid) { "Banner onAdImpressionRecorded: Placement Name: $placementName" }
            showListener?.onNetworkImpression()
        }
    }

    override fun load() {
        // Each call builds a new ad, and view and heliumBannerAd are set to that same object
        // before load starts.
        view = HeliumBannerAd(context, params.placementName, params.bannerSize.toHeliumBannerSize(), listener).also {
            heliumBannerAd = it
        }
        heliumBannerAd?.load()
    }

    override fun destroy() {
        heliumBannerAd?.destroy()
    }

    private fun handleLoadResult(heliumBannerResult: HeliumBannerResult) {
        val error = heliumBannerResult.error
        // An SDK error takes precedence: when one is present, the winning bid info is not examined
        // at all.
        if (error != null) {
            handleFailToLoad(error)
        } else {
            handleLoaded(heliumBannerResult)
        }
    }

    private fun handleFailToLoad(error: ChartboostMediationAdException) {
        val chartboostMediationError = error.chartboostMediationError
        XMediatorLogger.info(Category.heliumPostbid) {
            "Banner ${params.placementName} - Loaded with Error = code: ${chartboostMediationError.code} " +
                "message: ${chartboostMediationError.message} cause: ${chartboostMediationError.cause} " +
                "resolution: ${chartboostMediationError.resolution} "
        }
        // requestFailed maps the Chartboost error into the mediator's load error type before it is
        // handed to the listener.
        loadListener?.onFailedToLoad(requestFailed(chartboostMediationError))
    }

    private fun handleLoaded(heliumBannerResult: HeliumBannerResult) {
        XMediatorLogger.info(Category.heliumPostbid) {
            "Banner ${params.placementName} - Loaded  with bidInfo: $heliumBannerResult"
        }
        // For example, a price of "1.25" becomes 1.25, while a missing key or a value such as
        // "abc" becomes null and takes the failure branch.
        val price = heliumBannerResult.winningBidInfo["price"]?.toDoubleOrNull()
        if (price != null) {
            loadListener?.onLoaded(
                AdapterLoadInfo(
                    partnerId = getPartnerId(heliumBannerResult.winningBidInfo),
                    extras = mapOf("reported_ecpm" to price)
                )
            )
        } else {
            XMediatorLogger.error(Category.heliumPostbid) {
                "Banner ${params.placementName} - Loaded but no price in bid info"
            }
            // A cached ad without a usable price is reported as a failed load, so onLoaded is
            // never called for it.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = 100002,
                    message = "No price in bid info"
                )
            )
        }
    }

}
