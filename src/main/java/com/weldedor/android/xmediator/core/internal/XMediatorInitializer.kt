/*
 * Sets up the mediation SDK from an Activity and keeps per-instance state so that repeated calls
 * are answered from the first run's results. `initialize` registers activity lifecycle tracking
 * and the log appender on every call. It then rejects a different app key and replays cached
 * results to later callers. Only on the first accepted call does it wire the HTTP client and
 * shared services into `ServiceLocator`. That first call then starts a background coroutine that
 * sets log metadata, fetches the advertising id and calls `launchInit`. `launchInit` builds an
 * `InitContext` from `ServiceLocator` values and stores the success and mediation results it
 * reports into `state` for later callers.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.infrastructure.room.XMediatorDatabase
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import com.weldedor.android.xmediator.core.domain.context.DefaultActivityProvider
import com.weldedor.android.xmediator.core.domain.context.ToggleableActivityProvider
import com.weldedor.android.xmediator.core.domain.context.TopActivitiesLifecycleCallbacks
import com.weldedor.android.xmediator.core.domain.context.TopActivitiesProvider
import com.weldedor.android.xmediator.core.domain.context.TopActivityLifecycleCallbacks
import com.weldedor.android.xmediator.core.domain.context.TopActivityProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the init state and the single log appender shared by all calls to `initialize` on this
 * instance.
 */
internal class XMediatorInitializer {
    private val state = InitState()
    private var logAppender: LogAppender? = null

    /**
     * The two flags are atomics, but `appKey` and both results are plain vars written from
     * whichever thread runs the callbacks.
     */
    private class InitState {
        val initStarted = AtomicBoolean(false)
        val initInProgress = AtomicBoolean(false)
        /**
         * Fixed by the first call that passes the key check; any later call with another key gets
         * `InitResult.Error.ReInit`.
         */
        var appKey: String? = null
        /**
         * Holds only a `Success`; error results are passed on but never stored here.
         */
        var successResult: InitResult.Success? = null
        /**
         * Holds the latest mediation result, overwritten on each report, and replayed to callers
         * that arrive after init has started.
         */
        var mediationResult: MediationResult? = null
    }

    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        // These registrations and the activity provider below run on every call, including calls
        // later rejected for a key mismatch or answered from cache.
        TopActivityLifecycleCallbacks.registerWith(activity)
        TopActivitiesLifecycleCallbacks.registerWith(activity)

        val defaultProvider = DefaultActivityProvider(activity)
        val topActivityProvider = TopActivityProvider()
        val topActivitiesProvider = TopActivitiesProvider()
        val compositeActivityProvider = ToggleableActivityProvider(
            defaultProvider, topActivityProvider, topActivitiesProvider
        )
        // Replaces the provider on each call, so the newest call's activity becomes the default
        // one.
        ServiceLocator.activityProvider = compositeActivityProvider

        val applicationContext = activity.applicationContext
        // The user id is not attached to logs for child-directed traffic
        val userId = if (initSettings.consentInformation?.isChildDirected != true) {
            initSettings.userProperties?.userId
        } else {
            null
        }
        // `sessionInfo` and `logBuffer` are used only when no appender exists yet; on later calls
        // the existing appender keeps the first call's session info.
        val sessionInfo = SessionInfo(
            context = applicationContext,
            userId = userId,
            appKey = appKey
        )
        val logBuffer = LogBuffer(0)

        // LogAppender activo ANTES de cualquier logging significativo
        logAppender = logAppender ?: LogAppender(sessionInfo, logBuffer).also { appender ->
            XMediatorLogger.addLoggingAppender(appender)
        }
        // `logConfig` is refreshed only when `canSendLogs()` is true; otherwise the earlier
        // config, if any, is applied again.
        logAppender?.apply {
            metadata?.let { setMetadata(it) }
            if (this.sessionInfo.canSendLogs()) {
                logConfig = this.sessionInfo.getCanSendLogs()
            }
            logConfig?.let { setLogConfig(it) }
        }

        // Wraps initCallback so that the log appender's metadata and log config are refreshed when init finishes
        val wrappedInitCallback = { initResult: InitResult ->
            logAppender?.apply {
                metadata?.let { setMetadata(it) }
                if (this.sessionInfo.canSendLogs()) {
                    logConfig = this.sessionInfo.getCanSendLogs()
                }
                logConfig?.let { setLogConfig(it) }
            }
            initCallback(initResult)
        }

        // Example: the first call used key "A" and this call passes "B", so it gets `ReInit` and
        // returns without touching state. A repeat with "A", or a first call, continues.
        val currentAppKey = state.appKey
        if (currentAppKey != null && appKey != currentAppKey) {
            XMediatorLogger.warning(Category.Meditation) {
                "Mediation reinitialization failure, with key $appKey"
            }
            wrappedInitCallback(InitResult.Error.ReInit)
            return
        }

        // The key is stored before the start check, so a first call fixes the key even if init
        // later fails.
        state.appKey = appKey

        // `getAndSet` is atomic, so only one caller gets past here to do the full setup. Later
        // callers get the cached success synchronously on their own thread. If no success is
        // stored yet, because init is still running or failed, they only get a warning and their
        // callbacks are never invoked.
        if (state.initStarted.getAndSet(true)) {
            state.successResult?.run {
                XMediatorLogger.debug(Category.Meditation, InitSuccessLog)
                wrappedInitCallback(this)
                // The mediation result, if one exists yet, is delivered on the main dispatcher
                // after the init callback has run.
                CoroutineScope(Dispatchers.Main).launch {
                    state.mediationResult?.let { mediationResult ->
                        mediationCallback(mediationResult)
                    }
                }
            } ?: run {
                XMediatorLogger.warning(Category.Meditation, ResultAbsentLog)
            }
            return
        }

        if (state.initInProgress.getAndSet(true)) {
            XMediatorLogger.info(Category.Meditation, ReinitInfoLog(appKey, initSettings))
            CoroutineScope(Dispatchers.IO).launch {
                launchInit(activity, initSettings, wrappedInitCallback, mediationCallback)
            }
            return
        }

        // The local appender is added only on the first full init, so `verbose` on later calls has
        // no effect.
        if (initSettings.verbose) {
            XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        }

        val application = activity.application
        val clientVersion = initSettings.clientVersion

        // Init the Okhttp client for network requests
        val cookieManager = CookieManager().apply { setCookiePolicy(CookiePolicy.ACCEPT_ALL) }
        val okHttpClient = OkHttpClient().newBuilder()
            .addInterceptor(RequestInterceptor())
            .cookieJar(JavaNetCookieJar(cookieManager))
            .build()

        // Update the content for the Service Locator
        ServiceLocator.apply {
            this.application = application
            this.appKey = appKey
            sdkVersion = clientVersion
            this.okHttpClient = okHttpClient
        }

        // Init the session related info
        AdConfiguration.sessionManager = ServiceLocator.sessionManager.value

        // Grab the storage for local queries/stats
        if (XMediatorToggles.devicePropertiesEnabled) {
            // A recorder is built only when both toggles are on. With properties enabled but local
            // stats off, the recorder is reset to null. With properties disabled, it is left as it
            // was.
            val localStatsProvider = ServiceLocator.localStatsProvider.value
            val sessionManager = localStatsProvider.sessionManager
            val database = XMediatorDatabase.getDatabase(application)
            val dispatcher = CoroutineDispatchers().dispatcher.value
            localStatsProvider.recorder = if (XMediatorToggles.statsLocalEnabled) {
                LocalStatsRecorder(
                    database = database,
                    sessionHandler = sessionManager,
                    dispatchers = dispatcher,
                    epochHoursProvider = TimeProvider.Companion,
                    systemTimeProvider = ServiceLocator.systemTimeProvider.value
                )
            } else {
                null
            }
        }

        // Load adapters version info
        val adapterVersionLoaded = AdapterVersionHandler(
            context = application.applicationContext,
        ).also { adapterVersionHandler ->
            if (XMediatorToggles.adapterVersionsEnabled) {
                adapterVersionHandler.loadAdapterVersion()
            }
        }
        ServiceLocator.adapterVersionHandler = adapterVersionLoaded

        // Init the SDK on a background thread
        CoroutineScope(Dispatchers.IO).launch {
            // These steps run in order in one coroutine, so locale and session metadata are set
            // and the advertising id is tracked before `launchInit` starts.
            updateMetadata(activity)
            fetchAdvertisingId(activity)
            launchInit(activity, initSettings, wrappedInitCallback, mediationCallback)
        }
    }

    /**
     * Not a suspend function: it builds the context, hands control to `InitContext.start`, and
     * returns. Results arrive later through the wrapped callbacks.
     */
    private fun launchInit(
        activity: Activity,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        val test = initSettings.test
        val verbose = initSettings.verbose
        val application = activity.application
        // Only a weak reference is handed to the init context, so it does not keep the activity
        // from being collected.
        val activityReference = WeakReference(activity)
        val coroutineDispatchers = ServiceLocator.coroutineDispatchers.value
        // The scope uses the dispatcher from `ServiceLocator`, separate from the IO scope that
        // called this method.
        val scope = CoroutineScope(coroutineDispatchers.dispatcher.value)

        val initContext = InitContext(
            sessionIdProvider = ServiceLocator.sessionManager.value,
            dispatchers = coroutineDispatchers,
            initConfig = InitConfig(
                test = test,
                verbose = verbose,
                appDetails = ServiceLocator.appDetailsProvider.value,
                deviceProvider = ServiceLocator.deviceProvider.value,
                appStatusProvider = ServiceLocator.appStatusProvider.value,
                lifecycleProvider = ServiceLocator.lifecycleProvider.value,
                okHttp = ServiceLocator.okHttp.value,
                sessionIdProvider = ServiceLocator.sessionManager.value,
                cacheRepository = ServiceLocator.cacheRepository.value
            ),
            mediationNetworkProvider = ServiceLocator.mediationNetworkProvider.value,
            initializationService = ServiceLocator.initializationService.value,
            application = application,
            activity = activityReference,
            timeProvider = ServiceLocator.getTimeProvider(),
            waterfallCoroutineHolder = ServiceLocator.localStatsProvider.value,
            okHttp = ServiceLocator.okHttp.value,
            scope = scope,
            errorReporter = ServiceLocator.errorReporter.value,
            anrWatchdog = ServiceLocator.anrWatchdog.value,
            defaultSdkContextProvider = DefaultSDKContextProvider(
                coroutineScope = ServiceLocator.coroutineScope.value,
                preferenceRepository = ServiceLocator.preferenceRepository.value,
                apiClient = ServiceLocator.apiClient.value,
                configApi = ServiceLocator.configApi.value,
                errorReportsApi = ServiceLocator.errorReportsApi.value,
                appDetailsProvider = ServiceLocator.appDetailsProvider.value,
                okHttp = ServiceLocator.okHttp.value,
                deviceProvider = ServiceLocator.deviceProvider.value,
                appStatusProvider = ServiceLocator.appStatusProvider.value,
                test = test,
                verbose = verbose,
                lifecycleProvider = ServiceLocator.lifecycleProvider.value,
                cacheRepository = ServiceLocator.cacheRepository.value
            ),
            lifecycleLogger = AppLifecycleLogger(),
            consentStorage = ServiceLocator.consentStorage.value,
            adapterRegistry = ServiceLocator.adapterRegistry.value,
            circuitBreaker = ServiceLocator.circuitBreaker.value,
            adapterFactory = ServiceLocator.adapterFactory.value,
            sessionIdStore = ServiceLocator.sessionIdStore.value,
            eventRepository = ServiceLocator.eventRepository.value,
            debuggingSuiteRepository = ServiceLocator.debuggingSuiteRepository.value,
            appDetailsProvider = ServiceLocator.appDetailsProvider.value,
            viewerEventTracker = ServiceLocator.viewerEventTracker.value,
            gestureDetector = ServiceLocator.gestureDetector.value,
            dataStore = DataStoreProvider.getInstance(
                context = application
            ),
            cacheRepository = ServiceLocator.cacheRepository.value,
            inMemoryLoader = ServiceLocator.inMemoryLoader.value,
            globalLifecycleObservable = ServiceLocator.globalLifecycleObservable.value,
            consentStore = ServiceLocator.consentStore.value
        )

        // The callbacks are wrapped so that results are cached in `state` before the caller's
        // callbacks see them. Later `initialize` calls rely on that cache to replay results.
        initContext.start(
            initSettings = initSettings,
            initCallback = { initResult: InitResult ->
                if (initResult is InitResult.Success) {
                    // Only a success is cached. After an error, a later call finds no result and
                    // logs `ResultAbsentLog` instead of retrying.
                    state.successResult = initResult
                }
                initCallback(initResult)
            },
            mediationCallback = { mediationResult: MediationResult ->
                state.mediationResult = mediationResult
                mediationCallback(mediationResult)
            }
        )
    }

    /**
     * The fetcher fills `adIdHolder`, and the id is then read from it. When no id is present, an
     * empty string is tracked with low priority.
     */
    private suspend fun fetchAdvertisingId(activity: Activity) {
        val adIdHolder = AdIdHolder()
        val application = activity.applicationContext as Application
        val advertisingId: String = withContext(Dispatchers.IO) {
            AdIdFetcher(application, adIdHolder)
            adIdHolder.adIdInfo?.id ?: ""
        }
        Analytics.track(Pair(DataKey.ADS_IFA.toKey(), advertisingId), Priority.LOW)
    }

    /**
     * The country comes from the first configured locale and is empty if any step in the chain is
     * null. Here the method is only called without `sessionId`, so the id always comes from
     * `sessionIdStore`.
     */
    private suspend fun updateMetadata(context: Context, sessionId: String? = null) {
        val localeCountry = context.resources.configuration
            ?.locales?.get(0)?.country
            .orEmpty()
        val resolvedSessionId = sessionId ?: ServiceLocator.sessionIdStore.value.sessionId()

        XMediatorLogger.setMetadata(Metadata(localeCountry, resolvedSessionId))
    }
}
