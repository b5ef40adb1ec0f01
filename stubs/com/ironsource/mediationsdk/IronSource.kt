// Stand-in for the ironSource SDK (com.ironsource.mediationsdk), as the XMediator LevelPlay adapters
// call it: consent and metadata, waterfall floors, impression data, and the legacy interstitial,
// rewarded video and banner. Its one demand source fills at STAND_IN_ECPM once LevelPlay.init has
// succeeded, unless the ad unit's floor is above that. Full-screen ads show on standin.AdScreen.
// Callbacks come on the calling thread.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoBaseListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import standin.AdScreen

object IronSource {
    enum class AD_UNIT(internal val reportName: String) {
        INTERSTITIAL("interstitial"), REWARDED_VIDEO("rewarded_video"), BANNER("banner")
    }

    internal const val STAND_IN_ECPM = 2.0
    internal const val NETWORK = "ironSource"
    const val ERROR_NOT_INITIALIZED = 508
    const val ERROR_NO_FILL = 509
    const val ERROR_NO_AD = 520
    const val ERROR_SCREEN_BUSY = 521

    /** What the publisher told the SDK (read by the example and tests). */
    var consent: Boolean? = null
        private set
    val metaData: Map<String, String> get() = meta
    var tracksNetworkState = false
        private set

    internal var initializedAppKey: String? = null
    private val meta = mutableMapOf<String, String>()
    private val floors = mutableMapOf<AD_UNIT, Double?>()
    private val impressionListeners = CopyOnWriteArrayList<ImpressionDataListener>()
    private var interstitialListener: LevelPlayInterstitialListener? = null
    private var interstitial: AdInfo? = null
    private var rewardedListener: LevelPlayRewardedVideoBaseListener? = null
    private var rewarded: AdInfo? = null

    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    fun setMetaData(key: String, value: String) {
        meta[key] = value
    }

    fun shouldTrackNetworkState(context: Context, track: Boolean) {
        tracksNetworkState = track
    }

    fun addImpressionDataListener(listener: ImpressionDataListener) {
        impressionListeners.addIfAbsent(listener)
    }

    fun setWaterfallConfiguration(configuration: WaterfallConfiguration, adUnit: AD_UNIT) {
        floors[adUnit] = configuration.floor
    }

    // region interstitial
    fun setLevelPlayInterstitialListener(listener: LevelPlayInterstitialListener) {
        interstitialListener = listener
    }

    fun isInterstitialReady(): Boolean = interstitial != null

    /**
     * Loads are settled synchronously, so the listener is called before this returns. The SDK
     * loads over the network and calls back later.
     */
    fun loadInterstitial() {
        val error = fillError(AD_UNIT.INTERSTITIAL)
        interstitial = if (error == null) newAdInfo(AD_UNIT.INTERSTITIAL) else null
        if (error == null) interstitialListener?.onAdReady(interstitial) else interstitialListener?.onAdLoadFailed(error)
    }

    fun showInterstitial(placementName: String? = null) {
        val ad = interstitial
        val listener = interstitialListener
        val screenAd = fullscreenAd(onClick = { listener?.onAdClicked(ad) }, onClose = { listener?.onAdClosed(ad) })
        when {
            ad == null -> listener?.onAdShowFailed(IronSourceError(ERROR_NO_AD, "No interstitial loaded"), null)
            !AdScreen.show(screenAd) -> listener?.onAdShowFailed(IronSourceError(ERROR_SCREEN_BUSY, "Another ad is on screen"), ad)
            else -> {
                interstitial = null
                listener?.onAdOpened(ad)
                listener?.onAdShowSucceeded(ad)
                reportImpression(ImpressionData(ad.auctionId, ad.adUnit, ad.adNetwork, placementName, ad.revenue, ad.precision))
            }
        }
    }
    // endregion

    // region rewarded video
    /** Manual mode: the app asks for each load. */
    fun setLevelPlayRewardedVideoManualListener(listener: LevelPlayRewardedVideoManualListener) {
        rewardedListener = listener
    }

    /** Automatic mode: the SDK loads by itself once initialised and after each show. */
    fun setLevelPlayRewardedVideoListener(listener: LevelPlayRewardedVideoListener) {
        rewardedListener = listener
        if (initializedAppKey == null) return
        rewarded?.let { listener.onAdAvailable(it) } ?: loadRewarded()
    }

    fun isRewardedVideoAvailable(): Boolean = rewarded != null

    fun loadRewardedVideo() = loadRewarded()

    fun showRewardedVideo(activity: Activity, placementName: String? = null) {
        val ad = rewarded
        val listener = rewardedListener
        // The reward is fixed at 10 Coins for every placement. The SDK takes each placement's
        // reward from its dashboard configuration.
        val placement = Placement(placementName ?: "DefaultRewardedVideo", "Coins", 10)
        var rewardedOnce = false
        val screenAd = fullscreenAd(
            onClick = { listener?.onAdClicked(placement, ad) },
            onVideoEnd = {
                if (!rewardedOnce) listener?.onAdRewarded(placement, ad)
                rewardedOnce = true
            },
            onClose = {
                listener?.onAdClosed(ad)
                if (listener is LevelPlayRewardedVideoListener) loadRewarded()
            }
        )
        when {
            ad == null -> listener?.onAdShowFailed(IronSourceError(ERROR_NO_AD, "No rewarded video loaded"), null)
            !AdScreen.show(screenAd) -> listener?.onAdShowFailed(IronSourceError(ERROR_SCREEN_BUSY, "Another ad is on screen"), ad)
            else -> {
                rewarded = null
                (listener as? LevelPlayRewardedVideoListener)?.onAdUnavailable()
                listener?.onAdOpened(ad)
                reportImpression(ImpressionData(ad.auctionId, ad.adUnit, ad.adNetwork, placementName, ad.revenue, ad.precision))
            }
        }
    }

    private fun loadRewarded() {
        val error = fillError(AD_UNIT.REWARDED_VIDEO)
        rewarded = if (error == null) newAdInfo(AD_UNIT.REWARDED_VIDEO) else null
        when (val listener = rewardedListener) {
            is LevelPlayRewardedVideoManualListener -> if (error == null) listener.onAdReady(rewarded) else listener.onAdLoadFailed(error)
            is LevelPlayRewardedVideoListener -> if (error == null) listener.onAdAvailable(rewarded) else listener.onAdUnavailable()
        }
    }
    // endregion

    // region banner
    fun createBanner(activity: Activity, size: ISBannerSize): IronSourceBannerLayout = IronSourceBannerLayout(activity, size)

    fun loadBanner(banner: IronSourceBannerLayout) = banner.load()
    // endregion

    internal fun onInitialized(appKey: String) {
        initializedAppKey = appKey
        log("LevelPlay initialised with app key $appKey")
        if (rewardedListener is LevelPlayRewardedVideoListener) loadRewarded()
    }

    /** Why a request for [adUnit] gets no ad, or null when it is filled. */
    internal fun fillError(adUnit: AD_UNIT): IronSourceError? = when {
        // No auction runs and the one fill is priced at STAND_IN_ECPM, so a floor above 2.0 always
        // gives no fill and a lower floor always fills: a floor of 1.5 fills, one of 2.5 does not.
        initializedAppKey == null -> IronSourceError(ERROR_NOT_INITIALIZED, "LevelPlay is not initialised")
        (floors[adUnit] ?: 0.0) > STAND_IN_ECPM -> IronSourceError(ERROR_NO_FILL, "No fill above floor ${floors[adUnit]}")
        else -> null
    }.also { log("${adUnit.reportName} load: ${it ?: "filled"}") }

    /**
     * Every ad earns the same revenue, 2.0 / 1000 = 0.002 per impression, with precision BID. The
     * SDK reports each auction's own revenue.
     */
    internal fun newAdInfo(adUnit: AD_UNIT) =
        AdInfo(UUID.randomUUID().toString(), adUnit.reportName, NETWORK, STAND_IN_ECPM / 1000, "BID")

    internal fun reportImpression(impressionData: ImpressionData) {
        impressionListeners.forEach { it.onImpressionSuccess(impressionData) }
    }

    internal fun log(message: String) = IronSourceLoggerManager.getLogger().log(IronSourceTag.API, message, 1)

    private fun fullscreenAd(onClick: () -> Unit, onVideoEnd: () -> Unit = {}, onClose: () -> Unit) = object : AdScreen.Ad {
        override fun onClick() = onClick()
        override fun onVideoEnd() = onVideoEnd()
        override fun onClose() = onClose()
    }
}

/** A floor for one ad unit's waterfall; [empty] clears it. */
class WaterfallConfiguration private constructor(val floor: Double?) {
    class Builder internal constructor() {
        private var floor: Double? = null

        fun setFloor(floor: Double) = apply { this.floor = floor }

        fun build() = WaterfallConfiguration(floor)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        @JvmStatic
        fun empty() = WaterfallConfiguration(null)
    }
}
