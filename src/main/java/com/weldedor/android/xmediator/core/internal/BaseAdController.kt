/*
 * Runs the life of one fullscreen ad: load, readiness checks, show, relaying adapter callbacks,
 * and destroy. Each public action and adapter event goes to an AdStateMachine together with a
 * block of work for that transition. load starts a coroutine on the controller scope that gets an
 * AdShowable either from a resolver or from an ad repository. handleLoadResult then stores the ad,
 * opens a ShowSession and attaches listener wrappers, so show and the callbacks have something to
 * work with. cleanup cancels the scope and detaches and destroys the adapter, ending every
 * terminal path.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.toPair
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Rewardable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class BaseAdController(
    private val uuid: String,
    private val placementId: String,
    private val adType: AdType,
    dispatchers: CoroutineDispatchers,
    private val adTypeLogger: AdTypeLogger,
    private val adNotifierProvider: AdNotifierProvider,
    private val resolveShowableAd: ResolveShowableAd,
    private val notifierService: EventTracker,
    private val adRepositoryServiceFactory: AdRepositoryServiceFactory,
    private val loadPerceivedStopWatch: LoadStopWatch
) {

    /**
     * The show-rejection callbacks report to showListener with no load result, so the warning has
     * no network prefix. The not-requested and still-loading cases also count as a failure on the
     * current loadTimer.
     */
    private val stateMachine = AdStateMachine(
        onInvalidTransition = { message: String ->
            adTypeLogger.log(Level.WARN) { message }
        },
        onShowingAlreadyUsed = {
            handleShowError(ShowError.AlreadyUsed, null)
        },
        onNotRequested = {
            loadTimer?.let { it.failCount++ }
            handleShowError(ShowError.NotRequested, null)
        },
        onStillLoading = {
            loadTimer?.let { it.failCount++ }
            handleShowError(ShowError.Loading, null)
        }
    )

    var loadListener: LoadListener? = null
    var showListener: ShowListener? = null
    var rewardListener: RewardListener? = null
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. cleanup cancels this
     * scope, so after destroy or a terminal show failure, no further load coroutine runs on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.controllerDispatcher())
    private var loadedAd: AdShowable? = null
    private var adSpace: String? = null
    private var screenshotObserver: ScreenshotObserver? = null
    private var adRequest: AdRequest? = null
    private var showSession: ShowSession? = null
    /**
     * A new timer is created on each load. isReady, the state machine callbacks and ShowSession
     * read and update its counters and durations.
     */
    private var loadTimer: LoadTimer? = null

    init {
        callbackLog { "${adType.longName} created for waterfall: $placementId" }
        notifierService.notifyCreated()
    }

    private fun callbackLog(message: () -> String) {
        adTypeLogger.log(Level.INFO, message)
    }

    /**
     * A null loadedAd counts as not ready when the adapter check toggle is on.
     */
    fun isReady(): Boolean {
        var ready = stateMachine.stateHolder.current is ReadyState
        if (XMediatorToggles.fullscreenCheckAdapterIsReady) {
            val adapterReady = loadedAd?.isReady() ?: false
            ready = ready && adapterReady
        }

        // Every call counts once, either as a fill or as a request, so repeated polling raises
        // these counters.
        if (ready) {
            loadTimer?.let { it.fillCount++ }
        } else {
            loadTimer?.let { it.requestCount++ }
        }

        // timeoutDuration is set only on the first call after load; delayDuration is overwritten
        // on every call. For example, if load started at 1000 ms, a first call at 1500 gives a
        // timeout of 500, and a later call at 2300 gives a delay of 1300 while the timeout stays
        // 500.
        loadTimer?.let {
            if (it.timeoutDuration == null) {
                it.timeoutDuration = it.clock.now().toDuration(DurationUnit.MILLISECONDS) - it.startTimeMillis
            }
            it.delayDuration = it.clock.now().toDuration(DurationUnit.MILLISECONDS) - it.startTimeMillis
        }

        return ready
    }

    fun destroy() {
        callbackLog { "Called ${adType.longName}#destroy()" }
        stateMachine.transition(AdEvent.Destroy) {
            // lid stays null when nothing was loaded.
            val lid = loadedAd?.adapterComponents?.getLoadResult()?.requestID

            notifierService.trackViewerEvent(
                notifierService.payloadFactory.build(),
                ViewerEvent.Type.Destroyed,
                notifierService.uuid,
                lid
            )

            cleanup()
        }
    }

    private fun cleanup() {
        // The scope is cancelled first so a load still running cannot deliver a result afterwards.
        // Listeners are cleared before adapter.destroy so that callbacks raised while the adapter
        // is torn down are not routed back here.
        scope.cancel()
        loadedAd?.let {
            val adapter = it.adapterComponents.getAdapter()
            (adapter as? Rewardable)?.setRewardListener(null)
            (adapter as? Showable)?.setShowListener(null)
            adapter.setLoadListener(null)
            adapter.destroy()

            it.showJob?.cancel()
        }
        loadedAd = null
        screenshotObserver = null
    }

    fun load(customProperties: CustomProperties) {
        callbackLog { "Called ${adType.longName}#load()" }
        stateMachine.transition(AdEvent.Load) {
            // Starts the perceived-load stopwatch that handleLoadResult reads when a fill arrives.
            loadPerceivedStopWatch.startTime = loadPerceivedStopWatch.clock.now()

            notifierService.trackViewerEvent(
                notifierService.payloadFactory.build(),
                ViewerEvent.Type.Loading,
                notifierService.uuid,
                null
            )
            loadTimer = LoadTimer(0)
            scope.launch {
                // The toggle picks the path. The repository path falls back to the same resolver
                // when the repository returns Empty.
                val result = if (!XMediatorToggles.adRepository_1_0) {
                    resolveShowableAd.resolve(customProperties, loadListener, loadTimer)
                } else loadWithLifecycle(customProperties)
                // Runs on the controller dispatcher, inside the coroutine, after resolution
                // finishes.
                handleLoadResult(result)
            }
        }
    }

    fun show(
        activity: Activity,
        adSpace: String?
    ) {
        callbackLog { "Called ${adType.longName}#show() with adSpace: $adSpace" }
        stateMachine.transition(AdEvent.Show) {
            // Stored so that onImpression can attach the ad space to ImpressionData.
            this.adSpace = adSpace
            showSession?.trackShow(adSpace)
            if (XMediatorToggles.isFullscreenScreenshotsReportEnabled) {
                adTypeLogger.log(Level.INFO) { "Screenshot observer enabled" }
                screenshotObserver = ScreenshotObserver(activity, AppVisibilityState())
            }
            // The ad counts as shown only if one is loaded and its isReady reports true at this
            // moment. Otherwise shown is false, and the adapter's show is never called.
            val shown = loadedAd?.let {
                val isReady = it.isReady()
                if (isReady) {
                    loadedAd?.show(activity, adSpace)
                }
                isReady
            } ?: false

            if (!shown) {
                // A nested FailedToShow transition runs inside the Show block. It reports
                // NoLongerAvailable and then runs cleanup, which cancels the scope, so this
                // controller cannot load again afterwards.
                stateMachine.transition(AdEvent.FailedToShow) {
                    showSession?.trackFailedToShow(ShowError.NoLongerAvailable)
                    showListener?.onFailedToShow(ShowError.NoLongerAvailable)
                    cleanup()
                }
            }
        }
    }

    private fun handleLoadResult(result: Either<LoadFailure, AdShowable>) {
        when (result) {
            is Either.Error -> {
                // Any LoadFailure other than the two handled kinds causes no transition and no
                // listener call.
                when (val error = result.error) {
                    is LoadFailure.NoFillFailure -> {
                        adTypeLogger.log(Level.INFO) { "No fill" }
                        stateMachine.transition(AdEvent.NoFill) {
                            loadListener?.onFailedToLoad(LoadError.NoFill, LoadErrorMapper.map(error.ad))
                        }
                    }
                    is LoadFailure.RequestFailure -> {
                        adTypeLogger.log(Level.INFO) { "Request failed" }
                        stateMachine.transition(AdEvent.RequestFailed) {
                            loadListener?.onFailedToLoad(LoadError.RequestFailed(error.error), null)
                        }
                    }
                    else -> {}
                }
            }

            is Either.Success -> {
                val loaded = result.value
                adTypeLogger.log(Level.INFO) { "Loaded" }
                // loadedAd and the listener wrappers are set before onLoaded fires, so a client
                // calling isReady or show from inside onLoaded sees the loaded ad.
                stateMachine.transition(AdEvent.Fill) {
                    val loadResult = loaded.adapterComponents.getLoadResult()

                    notifierService.trackViewerEvent(
                        notifierService.payloadFactory.build(loadResult),
                        ViewerEvent.Type.AdReceivedFromBuffer,
                        uuid,
                        loadResult.requestID
                    )

                    val clock = adNotifierProvider.clock
                    // The ShowSession receives the current loadTimer and the perceived load time,
                    // measured from the stopwatch start in load until this point.
                    showSession = ShowSession(
                        loaded.adapterComponents,
                        adNotifierProvider.notifierService,
                        clock,
                        loadTimer
                    ).also {
                        it.loadPerceivedTime = loadPerceivedStopWatch.elapsedMillis()
                        it.loadedAt = clock.now()
                    }

                    loadedAd = loaded
                    loaded.showListener = AdShowListenerImpl(loaded.adapterComponents)

                    // A reward callback is wired only for REWARDED. Other ad types never reach
                    // rewardListener.
                    if (adType == AdType.REWARDED) { loadedAd?.rewardListener = RewardCallback() }

                    loadListener?.onLoaded(LoadErrorMapper.map(loaded.adapterComponents.getLoadResult()))
                }
            }
        }
    }

    private fun handleShowError(error: ShowError, loadResult: AdLoadResult?) {
        // The prefix is an empty string when there is no load result or no network name. Otherwise
        // it reads like "(lid:abc) Network: X ".
        val networkInfo = loadResult?.getFillResult()?.instance?.networkName?.let {
            "(lid:${loadResult.requestID}) Network: $it "
        } ?: ""
        adTypeLogger.log(Level.WARN) { "${networkInfo}Show error: $error" }
        showListener?.onFailedToShow(error)
    }

    // Falls back to resolving a showable ad when the repository has no ad for this request.
    private suspend fun loadWithLifecycle(customProperties: CustomProperties): Either<LoadFailure, AdShowable> {
        // The repository is chosen by adType alone, with null as the second key part. Each request
        // gets a fresh random id.
        val repository = adRepositoryServiceFactory.getService(AdRepositoryKeyFactory.create(adType, null))
        val request = AdRequest(AdPlacement(placementId), uuid, customProperties, UUID.randomUUID().toString(), loadListener)
        // Kept so that dismiss and show-failure handling can ask the repository to refill with the
        // same request.
        adRequest = request
        val result = repository.load(request)
        // Only a result whose first pair element equals LoadFailure.Empty falls through to the
        // resolver; anything else is returned as is.
        if (result.toPair.first != LoadFailure.Empty) {
            return result
        }
        return resolveShowableAd.resolve(customProperties, loadListener, loadTimer)
    }

    /**
     * Bridges the adapter's reward event to the session tracker and the public RewardListener.
     */
    private inner class RewardCallback : com.drabenex.xmediator.core.domain.rewarded.RewardListener {
        override fun onEarnReward() {
            callbackLog { "Earned reward" }
            showSession?.trackEarnedReward()
            rewardListener?.onEarnedReward()
        }
    }

    /**
     * Bound to the components of one loaded ad, so every lid it logs refers to that load.
     */
    private inner class AdShowListenerImpl(
        private val waterfallLoaded: AdapterComponents
    ) : AdapterShowListener {

        /**
         * Clicks are relayed without a state transition, so they are forwarded in any state.
         */
        override fun onClicked() {
            callbackLog { "(lid:${waterfallLoaded.getLoadResult().requestID}) Received showListener#onClicked" }
            showSession?.trackClicked()
            showListener?.onClicked()
        }

        override fun onDismissed() {
            callbackLog { "(lid:${waterfallLoaded.getLoadResult().requestID}) Received showListener#onDismissed" }
            stateMachine.transition(AdEvent.Dismissed) {
                showSession?.trackClosed()
                showListener?.onDismissed()
                screenshotObserver?.stopObserving()
                // Interstitials are fully cleaned up on dismiss. Other types only detach the
                // adapter listeners, leaving the adapter and the scope alive.
                when (adType) {
                    AdType.INTERSTITIAL -> cleanup()
                    else -> {
                        loadedAd?.adapterComponents?.getAdapter()?.setLoadListener(null)
                        (loadedAd?.adapterComponents?.getAdapter() as? Showable)?.setShowListener(null)
                    }
                }
                // The refill reuses the stored request but swaps in the placement id from the load
                // result that was just shown.
                if (XMediatorToggles.adRepositoryFillOnCloseEnabled) {
                    adRequest?.let {
                        adRepositoryServiceFactory.getService(AdRepositoryKeyFactory.create(adType, null))
                            .fill(it.copy(AdPlacement(waterfallLoaded.getLoadResult().placementId)))
                    }
                }
            }
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            stateMachine.transition(AdEvent.FailedToShow) {
                // The when covers the single ShowFailed subtype and maps its adapter code and
                // error name into the public error.
                val error = when (adapterShowError) {
                    is AdapterShowError.ShowFailed -> ShowError.ShowFailed(adapterShowError.adapterCode, adapterShowError.errorName)
                }

                showSession?.trackFailedToShow(error)
                handleShowError(error, waterfallLoaded.getLoadResult())
                screenshotObserver?.stopObserving()
                // cleanup runs before the refill, so the refill depends on the repository service,
                // not on this controller's scope.
                cleanup()
                if (XMediatorToggles.adRepositoryFillOnCloseEnabled) {
                    adRequest?.let {
                        adRepositoryServiceFactory.getService(AdRepositoryKeyFactory.create(adType, null))
                            .fill(it.copy(AdPlacement(waterfallLoaded.getLoadResult().placementId)))
                    }
                }
            }
        }

        /**
         * onShowed bypasses the state machine and always forwards to showListener.
         */
        override fun onShowed() {
            callbackLog { "(lid:${waterfallLoaded.getLoadResult().requestID}) Received showListener#onShowed" }
            showListener?.onShowed()
            screenshotObserver?.startObserving(
                waterfallLoaded.getLoadResult().placementId,
                adType,
                waterfallLoaded.getLoadResult()
            )
            // For each network, only one source reports the impression. If network SDK tracking is
            // off, onShowed reports it here. If it is on, only the onNetworkImpression overloads
            // report it.
            if (!XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(waterfallLoaded.getLoadResult().getNetworkName())) {
                onImpression(waterfallLoaded.getLoadResult(), null)
            }
        }

        fun onImpression(loadResult: AdLoadResult, impressionInfo: AdapterImpressionInfo?) {
            showSession?.trackImpression(impressionInfo)
            // When from returns null, the session still records the impression, but showListener
            // gets no onImpression call.
            ImpressionData.from(
                LoadErrorMapper.map(loadResult.withImpressionInfo(impressionInfo)),
                loadResult.placementId,
                adSpace
            )?.let {
                showListener?.onImpression(it)
            }
        }

        override fun onNetworkImpression() {
            callbackLog { "Network impression" }
            if (XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(waterfallLoaded.getLoadResult().getNetworkName())) {
                onImpression(waterfallLoaded.getLoadResult(), null)
            }
        }

        /**
         * This overload passes the adapter's impression info through, so the session and
         * ImpressionData can carry it. The no-argument overload passes null.
         */
        override fun onNetworkImpression(impressionInfo: AdapterImpressionInfo) {
            callbackLog { "Network impression" }
            if (XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(waterfallLoaded.getLoadResult().getNetworkName())) {
                onImpression(waterfallLoaded.getLoadResult(), impressionInfo)
            }
        }
    }
}
