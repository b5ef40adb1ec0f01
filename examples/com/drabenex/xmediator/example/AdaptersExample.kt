package com.drabenex.xmediator.example

import android.app.Activity
import android.view.ViewGroup
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidPartner
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.mediation.fairbid.XMediatorFairBidMediationNetwork
import com.drabenex.xmediator.mediation.fairbid.XMediatorFairBidPostbidMediationNetwork
import com.drabenex.xmediator.mediation.fyber.FyberBannerAdapter
import com.drabenex.xmediator.mediation.fyber.FyberLoadParams
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.mediation.facebook.XMediatorFacebookMediationNetwork
import com.drabenex.xmediator.mediation.ogury.XMediatorOguryMediationNetwork
import com.drabenex.xmediator.mediation.levelplay.XMediatorLevelPlayMediation
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.drabenex.xmediator.mediation.applovin.AppLovinInitParams
import com.drabenex.xmediator.mediation.applovin.ApplovinInitializer
import com.drabenex.xmediator.mediation.applovin.utils.MaxPreloadedAd
import com.drabenex.xmediator.mediation.helium.adapter.HeliumBannerPostbidAdapter
import com.drabenex.xmediator.mediation.helium.entities.PostbidBannerParams
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleBannerC2SRender
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleRewardedC2SRender
import com.drabenex.xmediator.mediation.pangle.adapter.mediation.PangleBannerAdapter
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import standin.AdScreen

/** The consent keys the core puts into every network's params. */
const val HAS_USER_CONSENT = "com_drabenex_xmediator_has_user_consent"
const val IS_CHILD_DIRECTED = "com_weldedor_xmediator_is_child_directed"

/**
 * Does the mediation core's part for the network adapters, and no more: it creates a network's
 * entry class with its params, initialises it, creates an interstitial, a rewarded and a banner
 * adapter, loads, shows and destroys them, and prints each listener call (also kept in [lines]).
 * The user in front of the screen is played through standin.AdScreen (full-screen ads) and the
 * banner view. [settle] lets callbacks that a network posts to the main thread run.
 *
 * One function per network; a new network adds its own, built from the steps below.
 */
class AdaptersExample(private val activity: Activity, private val settle: () -> Unit = {}) {
    val lines = mutableListOf<String>()

    /** The lines printed under [tag], without it. */
    fun linesOf(tag: String) = lines.filter { it.startsWith("[$tag]") }.map { it.substringAfter("] ") }
    private val activityRef = WeakReference(activity)

    suspend fun ogury() {
        val network = XMediatorOguryMediationNetwork()
        val params = mapOf("asset_key" to "OGY-EXAMPLE-KEY", HAS_USER_CONSENT to true, IS_CHILD_DIRECTED to false)
        if (!initialize("Ogury", network, params)) return
        createInterstitial("Ogury", network, params + ("adunit_id" to "example_interstitial"))?.run()
        createRewarded("Ogury", network, params + ("adunit_id" to "example_rewarded"))?.run()
        banner("Ogury", network, params)
    }

    suspend fun facebook() {
        val network = XMediatorFacebookMediationNetwork()
        if (!initialize("Facebook", network, mapOf("placement_ids" to "1111_2222", "mediation_name" to "XMediator"))) return
        // The xmediator bid server (not in this project) runs the auction with the token and answers
        // the won bid's payload, which the core hands back to the adapter in its params.
        val payload = serverBidToken("Facebook", network)?.let { "$it:auction-1" }
        createInterstitial("Facebook", network, mapOf("placement_id" to "1111_2222", "payload" to payload))?.run()
        createRewarded("Facebook", network, mapOf("placement_id" to "1111_3333"))?.run()
        banner("Facebook", network, mapOf("placement_id" to "1111_4444"))
    }

    /** FairBid as a client-side bidder: each won bid's local params come back as its adapter's params. */
    suspend fun fairBid(bannerV2: Boolean = true) {
        val network = XMediatorFairBidMediationNetwork()
        val consent = mapOf(HAS_USER_CONSENT to true, IS_CHILD_DIRECTED to false)
        val params = mapOf("app_id" to "109613", "xifa" to "example-xifa") + consent
        if (!initialize("FairBid", network, if (bannerV2) params + ("adapter_fairbid_banner_v2" to true) else params)) return
        clientBid("FairBid", network, "interstitial", "1001")?.let { createInterstitial("FairBid", network, it + consent)?.run() }
        clientBid("FairBid", network, "rewarded", "1002")?.let { createRewarded("FairBid", network, it + consent)?.run() }
        clientBid("FairBid", network, "banner", "1003")?.let { banner("FairBid", network, it + consent) }
    }

    /** FairBid postbid: the waterfall asks it for an ad above its price floor (_pf, an eCPM). */
    suspend fun fairBidPostbid(floor: String = "1.5") {
        val network = XMediatorFairBidPostbidMediationNetwork()
        val params = mapOf("app_id" to "109613", "xifa" to "example-xifa", HAS_USER_CONSENT to true, IS_CHILD_DIRECTED to false)
        if (!initialize("FairBid postbid", network, params)) return
        createInterstitial("FairBid postbid", network, params + mapOf("placement_id" to "2001", "_pf" to floor))?.run()
        createRewarded("FairBid postbid", network, params + mapOf("placement_id" to "2002", "_pf" to floor))?.run()
        banner("FairBid postbid", network, params + mapOf("placement_id" to "2003", "_pf" to floor))
    }

    /** Fyber Marketplace has no entry class: its banner adapter is created from its params directly. */
    fun fyberBanner(spotId: String = "3001") {
        when (val params = FyberLoadParams.createFrom(mapOf("spot_id" to spotId))) {
            is Either.Error -> print("Fyber banner", "not created: ${params.error}")
            is Either.Success -> showBanner("Fyber banner", FyberBannerAdapter(params.value, activity.application))
        }
    }

    /**
     * LevelPlay: one SDK for every adapter, whose settings (the interstitial and banner API, manual or
     * automatic rewarded, reload after close) are read when it is initialised. The interstitial is
     * shown for an ad space, as the core shows an adapter that is ShowableFromAdSpace.
     */
    suspend fun levelPlay(floor: String? = null, adSpace: String = "example_space") {
        val network = XMediatorLevelPlayMediation()
        val params = mapOf("app_key" to "LP-EXAMPLE-KEY", HAS_USER_CONSENT to true, IS_CHILD_DIRECTED to false)
        if (!initialize("LevelPlay", network, params)) return
        val load = params + mapOf("adunit_id" to "example_unit", "_pf" to floor)
        createInterstitial("LevelPlay", network, load, adSpace)?.run()
        createRewarded("LevelPlay", network, load)?.run()
        banner("LevelPlay", network, load)
    }

    /** A client-side bid as the core asks for it; the won bid's local params, or null without a bid. */
    suspend fun clientBid(
        name: String,
        network: ClientBidderNetwork,
        format: String,
        placementId: String,
        consent: ConsentConfiguration = ConsentConfiguration(true, false, false, null),
    ): Map<String, Any?>? {
        val tag = "$name $format"
        val slot = BidSlot(placementId, "client", listOf(BidPartner("fyber_marketplace", "FairBid")))
        val created = when (format) {
            "interstitial" -> network.createInterstitialBidderAdapter(BidderConfiguration(slot, consent))
            "rewarded" -> network.createVideoBidderAdapter(BidderConfiguration(slot, consent))
            else -> network.createBannerBidderAdapter(BannerBidderConfiguration(slot, consent, BannerSize.Phone))
        }
        val bidder = when (created) {
            is Either.Error -> return null.also { print(tag, "bidder not created: ${created.error}") }
            is Either.Success -> created.value
        }
        return when (val bid = bidder.getBids()) {
            is Either.Error -> null.also { print(tag, "no bid: ${bid.error}") }
            is Either.Success -> bid.value.also {
                print(tag, "bid: ecpm=${it.ecpm} partner=${it.partnerId} server=${it.serverParams} local=${it.localParams.keys}")
            }.localParams
        }
    }

    /**
     * AppLovin has no entry class: the SDK is initialised through ApplovinInitializer, once per SDK key
     * and mediation name (another key is refused unless [byPass] is set).
     */
    suspend fun appLovin(sdkKey: String = "AL-EXAMPLE-KEY", byPass: Boolean = false): Boolean {
        val params = AppLovinInitParams(
            sdkKey, "XMediator", isTest = false, isVerbose = true, versionName = "1.0", enableBlackScreenFixes = true,
            initializationAdUnits = listOf("example_unit"), enableByPassInitValidation = byPass, categoryLogging = "NW-MAX"
        )
        when (val initialized = ApplovinInitializer.isInitialized(params)) {
            is Either.Error -> return false.also { print("AppLovin", "isInitialized: ${initialized.error}") }
            is Either.Success -> if (initialized.value) return true.also { print("AppLovin", "isInitialized: true") }
        }
        val result = ApplovinInitializer.initialize(activity.application, params)
        print("AppLovin", "initialize: ${result.describe()}")
        return result is Either.Success
    }

    /** AppLovin's preloaded-ad holder: one live ad in use per ad unit, until that ad is removed. */
    fun maxPreloadedAd(adUnitId: String = "example_unit") {
        val tag = "AppLovin preloaded"
        val holder = MaxPreloadedAd<Any>()
        val (first, second) = Any() to Any()
        print(tag, "first ad in use: ${holder.addInstanceInUse(adUnitId, first)}")
        print(tag, "second ad in use: ${holder.addInstanceInUse(adUnitId, second)}")
        holder.removeInstance(adUnitId, second)
        print(tag, "second ad in use after removing itself: ${holder.addInstanceInUse(adUnitId, second)}")
        holder.removeInstance(adUnitId, first)
        print(tag, "second ad in use after removing the first: ${holder.addInstanceInUse(adUnitId, second)}")
    }

    /** Chartboost Mediation has no entry class: its postbid banner adapter is created from its params directly. */
    fun heliumBanner(placementName: String = "example_banner", size: BannerSize = BannerSize.Phone) =
        showBanner("Helium banner", HeliumBannerPostbidAdapter(activity.application, PostbidBannerParams(placementName, size)))

    /**
     * Pangle has no entry class: its banner adapter is created from its params directly. The ads of a
     * bid Pangle won client-side (loaded by its bidder, not in the project) are shown by the renderers.
     */
    fun pangle(placementId: String = "980001", size: BannerSize = BannerSize.Phone) {
        showBanner("Pangle banner", PangleBannerAdapter(PangleLoadParams(placementId), size))
        PAGBannerAd.loadAd(placementId, PAGBannerRequest(PAGBannerSize(size.width, size.height)), object : PAGBannerAdLoadListener {
            override fun onError(code: Int, message: String?) = print("Pangle C2S banner", "bid lost: $code $message")
            override fun onAdLoaded(ad: PAGBannerAd) {
                showBanner("Pangle C2S banner", PangleBannerC2SRender(ad))
                print("Pangle C2S banner", "won at ${ad.winPrice} of ${ad.mediaExtraInfo["price"]}")
            }
        })
        PAGRewardedAd.loadAd(placementId, PAGRewardedRequest(), object : PAGRewardedAdLoadListener {
            override fun onError(code: Int, message: String?) = print("Pangle C2S rewarded", "bid lost: $code $message")
            override fun onAdLoaded(ad: PAGRewardedAd) {
                val tag = "Pangle C2S rewarded"
                PangleRewardedC2SRender(ad).run {
                    rewardListener = object : RewardListener {
                        override fun onEarnReward() = print(tag, "onEarnReward")
                    }
                    Fullscreen(tag, { l -> loadListener = l }, { l -> showListener = l }, ::onLoad, ::isReady, ::onShowed, ::onDestroy).run()
                }
                print(tag, "won at ${ad.winPrice} of ${ad.mediaExtraInfo["price"]}")
            }
        })
    }

    /** Initialises the network unless it says it already is; false when it cannot be used. */
    suspend fun initialize(name: String, network: MediationNetwork, params: Map<String, Any?>): Boolean {
        when (val initialized = network.isInitialized(params, activity.application)) {
            is Either.Error -> return false.also { print(name, "isInitialized: ${initialized.error}") }
            is Either.Success -> if (initialized.value) return true.also { print(name, "isInitialized: true") }
        }
        val result = network.initialize(params, activity.application, activityRef)
        print(name, "initialize: ${result.describe()}")
        return result is Either.Success
    }

    /** The token a server bid for this network needs; the network may take a moment to have one. */
    suspend fun serverBidToken(name: String, network: ServerBidderNetwork): String? {
        val bidder = when (val created = network.createInterstitialServerBidderAdapter()) {
            is Either.Error -> return null.also { print(name, "server bidder: ${created.error}") }
            is Either.Success -> created.value
        }
        val token = withTimeoutOrNull(5_000) {
            var token = bidder.getBidderToken()
            while (token == null) {
                delay(10)
                token = bidder.getBidderToken()
            }
            token
        }
        return token.also { print(name, "bidder token: $it") }
    }

    /** Shown for [adSpace] when given and the adapter is ShowableFromAdSpace. */
    suspend fun createInterstitial(name: String, network: MediationNetwork, params: Map<String, Any?>, adSpace: String? = null): Fullscreen? =
        when (val created = network.createInterstitialAdapter(params, activity.application, activityRef)) {
            is Either.Error -> null.also { print("$name interstitial", "not created: ${created.error}") }
            is Either.Success -> created.value.let {
                val show = { a: Activity -> adSpace?.let { space -> (it as? ShowableFromAdSpace)?.onShowed(a, space) } ?: it.onShowed(a) }
                Fullscreen("$name interstitial", { l -> it.loadListener = l }, { l -> it.showListener = l },
                    it::onLoad, it::isReady, show, it::onDestroy)
            }
        }

    suspend fun createRewarded(name: String, network: MediationNetwork, params: Map<String, Any?>): Fullscreen? =
        when (val created = network.createRewardedAdapter(params, activity.application, activityRef)) {
            is Either.Error -> null.also { print("$name rewarded", "not created: ${created.error}") }
            is Either.Success -> created.value.let {
                it.rewardListener = object : RewardListener {
                    override fun onEarnReward() = print("$name rewarded", "onEarnReward")
                }
                Fullscreen("$name rewarded", { l -> it.loadListener = l }, { l -> it.showListener = l },
                    it::onLoad, it::isReady, it::onShowed, it::onDestroy)
            }
        }

    /** One full-screen adapter as the core drives it. */
    inner class Fullscreen(
        private val tag: String,
        private val setLoadListener: (LoadableListener?) -> Unit,
        private val setShowListener: (AdapterShowListener?) -> Unit,
        private val onLoad: () -> Unit,
        private val isReady: () -> Boolean,
        private val onShowed: (Activity) -> Unit,
        private val onDestroy: () -> Unit,
    ) {
        private var loaded = false

        /** Load, then (when loaded) show, let the user act on the ad, and destroy it. */
        fun run(user: () -> Unit = { AdScreen.click(); AdScreen.watchToEnd(); AdScreen.close() }) {
            if (load()) show(user)
            destroy()
        }

        fun load(): Boolean {
            setLoadListener(loadListener(tag) { loaded = it })
            onLoad()
            settle()
            // Once the load has ended, the core takes its listener off.
            setLoadListener(null)
            return loaded
        }

        fun show(user: () -> Unit) {
            val ready = isReady()
            print(tag, "isReady: $ready")
            if (!ready) return
            setShowListener(showListener(tag))
            onShowed(activity)
            settle()
            user()
            settle()
        }

        fun destroy() {
            onDestroy()
            print(tag, "destroyed")
        }
    }

    suspend fun banner(name: String, network: MediationNetwork, params: Map<String, Any?>, size: BannerSize = BannerSize.Phone) {
        val tag = "$name banner"
        val adapter: BannerAdapter = when (val created = network.createBannerAdapter(size, params, activity.application, activityRef)) {
            is Either.Error -> return print(tag, "not created: ${created.error}")
            is Either.Success -> created.value
        }
        showBanner(tag, adapter)
    }

    /** Loads the banner, puts its view on screen, lets the user tap it, and destroys it. */
    fun showBanner(tag: String, adapter: BannerAdapter) {
        var loaded = false
        adapter.loadListener = loadListener(tag) { loaded = it }
        adapter.showListener = showListener(tag)
        adapter.load()
        settle()
        val view = adapter.view
        if (loaded && view != null) {
            val container = activity.findViewById<ViewGroup>(android.R.id.content)
            container.addView(view)
            settle()
            print(tag, "user taps the banner")
            view.performClick()
            settle()
            container.removeView(view)
        }
        adapter.destroy()
        print(tag, "destroyed")
    }

    private fun loadListener(tag: String, ended: (Boolean) -> Unit) = object : LoadableListener {
        override fun onLoaded(loadInfo: AdapterLoadInfo) {
            print(tag, "onLoaded($loadInfo)")
            ended(true)
        }

        override fun onFailedToLoad(error: AdapterLoadError) {
            print(tag, "onFailedToLoad($error)")
            ended(false)
        }
    }

    fun showListener(tag: String) = object : AdapterShowListener {
        override fun onShowed() = print(tag, "onShowed")
        override fun onClicked() = print(tag, "onClicked")
        override fun onDismissed() = print(tag, "onDismissed")
        override fun onFailedToShow(adapterShowError: AdapterShowError) = print(tag, "onFailedToShow($adapterShowError)")
        override fun onNetworkImpression() = print(tag, "onNetworkImpression")
        override fun onNetworkImpression(impressionInfo: AdapterImpressionInfo) = print(tag, "onNetworkImpression($impressionInfo)")
    }

    private fun Either<*, *>.describe() = when (this) {
        is Either.Error -> "error ${this.error}"
        is Either.Success -> "success"
    }

    private fun print(tag: String, line: String) {
        "[$tag] $line".also { lines += it }.let(::println)
    }
}
