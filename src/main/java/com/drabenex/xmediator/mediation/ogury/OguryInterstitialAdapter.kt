/*
 * Bridges one Ogury interstitial to the mediation InterstitialAdapter contract. onLoad claims the
 * ad unit id in a shared set, builds the SDK ad and routes its callbacks to loadListener and
 * showListener. isReady and onShowed then act on that ad, and onDestroy releases the id and
 * silences callbacks. onLoad must succeed before isReady or onShowed, since the lateinit ad is
 * assigned only there.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury
import com.ogury.core.OguryError
import com.ogury.ed.OguryAdImpressionListener
import com.ogury.ed.OguryInterstitialAd
import com.ogury.ed.OguryInterstitialAdListener

internal class OguryInterstitialAdapter(
    private val loadParams: OguryLoadParams,
    private val applicationContext: Context,
) : InterstitialAdapter() {

    companion object {
        // Ad unit ids currently taken by an adapter; loading the same id again fails with ALREADY_LOADED.
        internal val adunitsInUse = HashSet<String>()
    }

    private lateinit var interstitial: OguryInterstitialAd
    /**
     * Set only when this instance claimed an id, so onDestroy never frees an id held by another
     * adapter.
     */
    private var wasAdded = false

    private val interstitialListener = object : OguryInterstitialAdListener {

        override fun onAdClicked() {
            showListener?.onClicked()
        }

        override fun onAdClosed() {
            showListener?.onDismissed()
        }

        override fun onAdDisplayed() {
            showListener?.onShowed()
        }

        override fun onAdError(error: OguryError) {
            XMediatorLogger.warning(Category.ogury) {
                "onAdError: ${error.errorCode} - ${error.message}"
            }

            // An error is reported to loadListener as a load failure when it is set; the elvis
            // falls back to showListener as a show failure when loadListener is null.
            loadListener?.run {
                onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode))
            } ?: showListener?.run {
                onFailedToShow(AdapterShowError.ShowFailed(error.errorCode))
            }
        }

        override fun onAdLoaded() {
            loadListener?.onLoaded()
        }
    }

    /**
     * Test mode appends "_test", so adunitId "abc" with test=true becomes "abc_test"; this derived
     * id is the one claimed and released.
     */
    private fun adunitId() = if (loadParams.test) "${loadParams.adunitId}_test" else loadParams.adunitId

    override fun isReady(): Boolean {
        return interstitial.isLoaded
    }

    override fun onLoad() {
        val adunitId = adunitId()
        // A second adapter requesting an id already in the set fails at once without touching the
        // SDK.
        if (adunitsInUse.contains(adunitId)) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = "ALREADY_LOADED"))
        } else {
            wasAdded = true
            adunitsInUse.add(adunitId)
            interstitial = OguryInterstitialAd(applicationContext, adunitId)
            interstitial.setListener(interstitialListener)
            interstitial.setAdImpressionListener(object : OguryAdImpressionListener {
                override fun onAdImpression() {
                    showListener?.onNetworkImpression()
                }
            })
            interstitial.load()
        }
    }

    override fun onShowed(activity: Activity) {
        interstitial.show()
    }

    override fun onDestroy() {
        if (wasAdded)
            adunitsInUse.remove(adunitId())
        // Swapping in a no-op listener keeps late SDK callbacks from reaching this adapter's
        // listeners; the guard skips it when onLoad never built the ad.
        if (::interstitial.isInitialized)
            interstitial.setListener(DummyOguryInterstitialAdListener())
    }
}
