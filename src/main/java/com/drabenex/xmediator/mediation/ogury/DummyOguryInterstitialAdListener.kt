package com.drabenex.xmediator.mediation.ogury

import com.ogury.core.OguryError
import com.ogury.ed.OguryInterstitialAdListener

/**
 * Swapped in on destroy so callbacks still arriving from the SDK reach no-op handlers instead of
 * the released adapter's listeners.
 */
internal class DummyOguryInterstitialAdListener : OguryInterstitialAdListener {
    override fun onAdClicked() { /* nothing to do */ }

    override fun onAdClosed() { /* nothing to do */ }

    override fun onAdDisplayed() { /* nothing to do */ }

    override fun onAdError(error: OguryError) { /* nothing to do */ }

    override fun onAdLoaded() { /* nothing to do */ }
}
