/*
 * Routes LevelPlay impression callbacks to the handler for the ad format that produced them.
 * register installs notifyImpression as the single IronSource impression listener, guarded by the
 * registered flag. notifyImpression looks up the impression's adUnit in impressionListeners and
 * calls the matching function, logging a warning when the data is null or the adUnit has no entry.
 * The per-format functions then choose between the old and new API handlers by reading
 * LevelPlayToggles at the moment each impression arrives.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerHandler
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayNewAPIBannerHandler
import com.drabenex.xmediator.mediation.levelplay.interstitial.LevelPlayInterstitialHandler
import com.drabenex.xmediator.mediation.levelplay.rewarded.LevelPlayRewardedHandler
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData

internal object LevelPlayImpressionDataHandler {

    /**
     * Keys must match the adUnit strings reported in ImpressionData exactly; any other value makes
     * the lookup return null, and the impression is only logged.
     */
    private val impressionListeners = mapOf(
        "interstitial" to ::notifyInterstitialImpression,
        "rewarded_video" to ::notifyRewardedImpression,
        "banner" to ::notifyBannerImpression,
    )

    private var registered = false

    fun register() {
        // Impressions for every ad type arrive through this one listener and are routed by adUnit.
        // It is added once, however often LevelPlay is initialised.
        if (registered) return
        registered = true
        IronSource.addImpressionDataListener(::notifyImpression)
    }

    private fun notifyImpression(impressionData: ImpressionData?) {
        if (impressionData != null) {
            val notify = impressionListeners[impressionData.adUnit]

            if (notify != null) {
                notify(impressionData)
            } else {
                XMediatorLogger.warning(Category.levelPlay) { "Unknown ad type: ${impressionData.adUnit}" }
            }
        } else {
            XMediatorLogger.warning(Category.levelPlay) { "Impression data is null" }
        }
    }

    private fun notifyInterstitialImpression(impressionData: ImpressionData) {
        // When the new interstitial API is enabled, this path forwards nothing, so interstitial
        // impressions arriving through this listener are dropped.
        if (!LevelPlayToggles.useNewInterstitialAPI) {
            LevelPlayInterstitialHandler.onAdImpression(impressionData)
        }
    }

    private fun notifyRewardedImpression(impressionData: ImpressionData) {
        LevelPlayRewardedHandler.onAdImpression(impressionData)
    }

    private fun notifyBannerImpression(impressionData: ImpressionData) {
        if (LevelPlayToggles.useNewBannerAPI) {
            LevelPlayNewAPIBannerHandler.onAdImpression(impressionData)
        } else {
            LevelPlayBannerHandler.onAdImpression(impressionData)
        }
    }
}
