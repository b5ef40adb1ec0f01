/*
 * Wraps the Facebook ads SDK InterstitialAd behind the mediation InterstitialAdapter contract.
 * onLoad creates the ad and loads it with a config that carries an anonymous listener, plus a bid
 * when a payload is given. That listener forwards SDK callbacks to the loadListener and
 * showListener inherited from the base class. onLoad must run before isReady, onShowed or
 * onDestroy, because those methods read the lateinit interstitialAd. SDK errors become load
 * failures or show failures depending on which listeners are attached at that moment.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class FacebookInterstitialAdapter(
    private val applicationContext: Context,
    val params: FacebookLoadParams
) :
    InterstitialAdapter() {

    /**
     * Assigned only in onLoad, so reading it before the first load throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitialAd: InterstitialAd

    override fun isReady(): Boolean {
        // Ready only when loaded and not invalidated by the SDK, so a loaded ad that has since
        // been invalidated reports false.
        return interstitialAd.isAdLoaded && !interstitialAd.isAdInvalidated
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.facebook) { "Interstitial call onLoad placement ${params.placementId}" }
        // Each call builds a fresh InterstitialAd, so a repeated load replaces the instance held
        // in interstitialAd.
        interstitialAd = InterstitialAd(applicationContext, params.placementId)
        val config = buildLoadAdConfig(interstitialAd, params.payload)
        interstitialAd.loadAd(config)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.facebook) { "Interstitial call onShowed placement ${params.placementId}" }
        // A false return from show() is reported here at once with no error code, while failures
        // after a successful call arrive later through onError.
        if (!interstitialAd.show()) {
            XMediatorLogger.info(Category.facebook) { "Interstitial onError placement ${params.placementId} with fail to show false" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(null, "fail_to_show"))
        }
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.facebook) { "Interstitial call destroy placement ${params.placementId}" }
        interstitialAd.destroy()
    }

    private fun buildLoadAdConfig(
        ad: InterstitialAd,
        payload: String?
    ): InterstitialAd.InterstitialLoadAdConfig {
        XMediatorLogger.debug(Category.facebook) { "Interstitial buildLoadAdConfig placement ${params.placementId} with payload $payload" }
        return ad.buildLoadAdConfig().apply {
            withAdListener(createListener())
            // A null payload attaches no bid, and a non-null payload is passed as the bid string.
            payload?.let { withBid(it) }
        }.build()
    }

    private fun createListener() = object : InterstitialAdListener {

        override fun onInterstitialDisplayed(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onInterstitialDisplayed placement ${params.placementId}" }
            showListener?.onShowed()
        }

        override fun onAdClicked(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onAdClicked placement ${params.placementId}" }
            showListener?.onClicked()
        }

        override fun onInterstitialDismissed(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onInterstitialDismissed placement ${params.placementId}" }
            showListener?.onDismissed()
        }

        override fun onError(ad: Ad, adError: AdError) {
            XMediatorLogger.info(Category.facebook) { "Interstitial onError placement ${params.placementId} with ${adError.errorCode}/${adError.errorMessage}" }
            // Before any show listener is attached, an error counts as a load failure carrying the
            // SDK code; once one is attached, it is sent as a show failure instead.
            if (isLoading()) {
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adError.errorCode))
            } else {
                showListener?.onFailedToShow(
                    AdapterShowError.ShowFailed(
                        adError.errorCode
                    )
                )
            }
        }

        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onAdLoaded placement ${params.placementId}" }
            // AdapterLoadInfo is sent with default values, because nothing from the loaded Ad is
            // copied into it.
            loadListener?.onLoaded(
                AdapterLoadInfo()
            )
        }

        override fun onLoggingImpression(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onLoggingImpression placement ${params.placementId}" }
            // The impression is reported separately from onShowed, which fires when the SDK
            // reports the interstitial as displayed.
            showListener?.onNetworkImpression()
        }
    }

    // Still loading while no show listener has been attached yet
    private fun isLoading() = showListener == null && loadListener != null
}
