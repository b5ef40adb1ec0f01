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
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.mediation.facebook.XMediatorFacebookMediationNetwork
import com.drabenex.xmediator.mediation.ogury.XMediatorOguryMediationNetwork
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

    suspend fun createInterstitial(name: String, network: MediationNetwork, params: Map<String, Any?>): Fullscreen? =
        when (val created = network.createInterstitialAdapter(params, activity.application, activityRef)) {
            is Either.Error -> null.also { print("$name interstitial", "not created: ${created.error}") }
            is Either.Success -> created.value.let {
                Fullscreen("$name interstitial", { l -> it.loadListener = l }, { l -> it.showListener = l },
                    it::onLoad, it::isReady, it::onShowed, it::onDestroy)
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

    private fun showListener(tag: String) = object : AdapterShowListener {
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
