/*
 * Connects the Audience Network SDK to the mediation framework, both as a waterfall network and as
 * a server bidder. `initialize` rejects child-directed requests first. It then starts warming the
 * bidder token on a background scope and runs the SDK init, turning the SDK's listener callback
 * into a suspend result. Each ad-creation method follows the same steps: reject child-directed
 * requests, parse the load params, apply the test mode setting across the whole SDK, then build
 * the format's adapter. Every server bidder adapter reads tokens from the one shared
 * `bidderTokenProviderCache`.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.facebook.utils.BidderTokenProviderCache
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class XMediatorFacebookMediationNetwork : ServerBidderNetwork, MediationNetwork {
    /**
     * One cache per network instance. The init warm-up and every server bidder adapter this class
     * returns all use it.
     */
    val bidderTokenProviderCache: BidderTokenProviderCache = BidderTokenProviderCache()

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> = AudienceNetworkAds.isInitialized(applicationContext).success()

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Runs before anything else, so no token warm-up is launched for child-directed requests.
        if (params.isChildDirected()) return requestFailed()
        // The cast's type arguments are unchecked at runtime, so any `Map` passes here as it
        // stands.
        val initParams = FacebookInitParams.createFrom(params as? Map<String, String>)
        // Warms up the bidder token in the background, regardless of the init params outcome
        coroutineScope.launch {
            // The cache gets the application context before the first fetch is requested.
            bidderTokenProviderCache.initialize(applicationContext)
            bidderTokenProviderCache.fetchBidderToken()
        }
        // A parse error is returned unchanged and SDK init is skipped. The background token
        // warm-up is already running either way.
        return when (initParams) {
            is Either.Error -> initParams.error.error()
            is Either.Success -> initializeFacebook(initParams.value, applicationContext)
        }
    }

    /**
     * Each call builds a new adapter object, but all three formats share the same token cache.
     */
    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()
    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()
    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> =
        if (params.isChildDirected()) requestFailed()
        else when (val loadParams = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> loadParams.error.error()
            is Either.Success -> {
                // `AdSettings.setTestMode` is a static setting for the whole SDK. The latest
                // creation call of any format therefore decides test mode for all later requests.
                loadParams.value.setTestMode()
                FacebookInterstitialAdapter(application, loadParams.value).success()
            }
        }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> =
        if (params.isChildDirected()) requestFailed()
        else when (val loadParams = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> loadParams.error.error()
            is Either.Success -> {
                loadParams.value.setTestMode()
                FacebookRewardedAdapter(application, loadParams.value).success()
            }
        }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> =
        if (params.isChildDirected()) requestFailed()
        else when (val loadParams = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> loadParams.error.error()
            is Either.Success -> {
                loadParams.value.setTestMode()
                FacebookBannerAdapter(application, loadParams.value).success()
            }
        }

    /**
     * Suspends until the SDK init listener fires. It resumes with `Unit` on success or
     * `AdapterLoadError.Initialization` on failure.
     */
    private suspend fun initializeFacebook(
        initParams: FacebookInitParams,
        applicationContext: Context
    ): Either<AdapterLoadError.Initialization, Unit> =
        wrapCallback(coroutineContext) { safeContinuation ->
            val settingsBuilder = AudienceNetworkAds.buildInitSettings(applicationContext)
            // Passes every placement id from the init params to the SDK at init time.
            settingsBuilder.withPlacementIds(initParams.placementIds.toList())
            settingsBuilder.withMediationService(initParams.mediationName)
            // The result message is only logged. Callers receive the generic `Initialization`
            // error without the SDK's details.
            settingsBuilder.withInitListener { result ->
                if (result.isSuccess) {
                    XMediatorLogger.debug(Category.facebook) { "Initialization success" }
                    Unit.success().also(safeContinuation::resume)
                } else {
                    XMediatorLogger.error(Category.facebook) { "Initialization: error ${result.message} $result." }
                    AdapterLoadError.Initialization.error().also(safeContinuation::resume)
                }
            }
            // Init starts only after the listener is attached, so its result is handled by the
            // listener set just above.
            settingsBuilder.initialize()
        }

    private fun createServerBidderAdapter(): ServerBidderAdapter = object : ServerBidderAdapter {
        // Delegates every request to the shared cache. A null result means no token is available
        // for the bid.
        override suspend fun getBidderToken(): String? = bidderTokenProviderCache.fetchBidderToken()
    }

    private fun FacebookLoadParams.setTestMode() = AdSettings.setTestMode(isTest)

    /**
     * Only a value that is the Boolean `true` counts. The string "true", null or a missing key all
     * yield false.
     */
    private fun Map<String, Any?>.isChildDirected() : Boolean = this["com_weldedor_xmediator_is_child_directed"] == true

    /**
     * Because the result is typed `Nothing`, it fits any of the adapter result types. An example
     * is the early return in `createRewardedAdapter`.
     */
    private fun requestFailed(): Either<AdapterLoadError.RequestFailed, Nothing> =
        AdapterLoadError.RequestFailed(
            100200,
            "coppa_not_supported",
            "Is child directed set to true but not supported by the network"
        ).error()

    /**
     * The `SupervisorJob` keeps one failed warm-up from cancelling the scope for later launches.
     * The IO dispatcher keeps token work off the caller's thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
