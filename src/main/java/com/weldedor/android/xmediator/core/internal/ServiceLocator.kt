/*
 * Keeps process-wide SDK dependencies in one object: a few fields are set from outside, and every
 * other service is built lazily the first time something reads it. The application, appKey,
 * okHttpClient, adaptersVersionProvider and activityProvider have to be assigned before any lazy
 * value that depends on them is read. Otherwise getApplication throws IllegalStateException and a
 * lateinit read throws UninitializedPropertyAccessException. A lazy value is fixed after its first
 * evaluation, so toggles, stored config and fields read inside one are captured once. The create*
 * methods build new per-ad objects on each call, and these objects share the lazily built
 * singletons.
 */
package com.weldedor.android.xmediator.core.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.short
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.EventPayloadFactory
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action.SaveViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.infrastructure.repository.InMemoryEventViewerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure.InMemoryNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.ImageDownloader
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuiteRepositoryDefault
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.InMemoryImagesRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OkHttpImageDownloader
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OneShakeDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.CacheNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.HeliumAdaptersNetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.MetaViaAdMobNetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.NetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.ReflectionNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.testingtools.domain.TestingToolsService
import com.weldedor.android.xmediator.core.debuggingsuite.testingtools.infrastructure.DefaultTestingToolsRepository
import com.weldedor.android.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.domain.context.ToggleableActivityProvider
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The object holds the Application and Context-backed services in static state, and the lint
 * suppression covers that.
 */
@Suppress("UNUSED")
@SuppressLint("StaticFieldLeak")
internal object ServiceLocator {
    @JvmField
    var application: Application? = null
    /**
     * isInitialized checks only this property. It is read into appDetails and into
     * HeadersInterceptor when each of them is first built, so a later reassignment does not reach
     * either one.
     */
    lateinit var appKey: String
    /**
     * This may stay null. Whatever value it has when appDetails is first read is the value kept
     * there.
     */
    @JvmField
    var sdkVersion: String? = null
    /**
     * This is the base client for the SDK API. The retrofit value derives a new client from it and
     * adds interceptors, and the original client is not changed.
     */
    lateinit var okHttpClient: OkHttpClient
    /**
     * appDetails reads its versions once and logs them. The reflection-based network status mapper
     * also uses it.
     */
    lateinit var adaptersVersionProvider: AdaptersVersionProvider
    /**
     * This is returned as-is by requireActivityProvider. Every path that builds an AdPreloader,
     * MediationController or BannerRequest needs it assigned first.
     */
    lateinit var activityProvider: ToggleableActivityProvider

    /**
     * This uses its own new OkHttpClient rather than okHttpClient, so none of the SDK interceptors
     * apply to image downloads.
     */
    private val imageDownloader: ImageDownloader by lazy {
        OkHttpImageDownloader(OkHttpClient(), InMemoryImagesRepository)
    }
    val consentInformationObserver: ConsentInformationObserver by lazy {
        ConsentInformationObserver(ConsentInformationMapper, consentInformationRepository)
    }
    /**
     * Unlike most fields, this one is created eagerly when the object is initialised.
     * adapterRegistry and createBannerController share it.
     */
    private val jobFactoryProvider = JobFactoryProvider()
    private val sessionRepository: SessionRepository by lazy { InMemorySessionRepository() }
    private val sessionProvider: SessionProvider by lazy { SessionProvider(sessionRepository) }
    /**
     * consentInformationObserver and cmpEnrichedConsentRepository share this one instance, so
     * information the observer stores is what the enriched repository reads.
     */
    private val consentInformationRepository: ConsentInformationRepository by lazy {
        InMemoryConsentInformationRepository(0)
    }
    /**
     * This reads consent data through the application's SharedPreferences and parses it with the
     * string and flags parsers.
     */
    private val cmpConsentRepository: CmpConsentRepository by lazy {
        val app = getApplication()
        CmpConsentRepository(app, SharedPreferencesReader(app), ConsentStringParser(), ConsentFlagsParser())
    }
    private val cmpEnrichedConsentRepository: CmpEnrichedConsentRepository by lazy {
        CmpEnrichedConsentRepository(getApplication(), consentInformationRepository, cmpConsentRepository)
    }
    val consentSummaryProvider: ConsentSummaryProvider by lazy {
        ConsentSummaryProvider(cmpConsentRepository, cmpEnrichedConsentRepository)
    }
    /**
     * Notifications go through a 200 ms debouncer on the main context. showingAdRegistry,
     * adRepository and preloadLoader all share this one notifier.
     */
    private val eventNotifier: DebouncedEventNotifier by lazy {
        DebouncedEventNotifier(Debouncer(dispatchers.mainContext.value, 200L))
    }
    private val packageName: String by lazy { getApplication().packageName }

    // Falls back to an empty version when the package info can't be read.
    private val versionName: String by lazy {
        try {
            getApplication().packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * These details are captured once on first read. The adapter versions are logged once at that
     * moment, and later reads reuse the same AppDetails without logging again.
     */
    private val appDetails: AppDetails by lazy {
        val key = appKey
        val name = packageName
        val version = versionName
        val sdk = sdkVersion
        val versions = adaptersVersionProvider.versions
        XMediatorLogger.info(Category.adapters, AdapterVersionsLogMessage(versions))
        AppDetails(key, name, version, sdk, versions)
    }

    /**
     * This refers to viewerEventStore, which is declared further down. That works because both are
     * lazy and resolve only when read.
     */
    val viewerEventCleaner: ViewerEventCleaner by lazy { ViewerEventCleaner(viewerEventStore) }
    private val viewerEventStore: ViewerEventStore by lazy {
        DataStoreViewerEventStore(getApplication().dataStore)
    }
    private val selectedNetworkRepository: SelectedNetworkRepository by lazy {
        DataStoreSelectedNetworkRepository(getApplication().dataStore)
    }
    val dispatchers: CoroutineDispatchers by lazy { CoroutineDispatchers() }
    /**
     * This builds its own CoroutineDispatchers instead of the shared dispatchers and passes null
     * as the second argument. It shares the app visibility tracker with cacheRepository.
     */
    private val appSessionService: AppSessionService by lazy {
        val tracker = appVisibilityTracker
        AppSessionService(CoroutineDispatchers().ioContext(), null, tracker)
    }
    private val defaultTimeProvider: SystemTimeProvider by lazy { SystemTimeProvider() }
    private val elapsedTimeProvider: ElapsedTimeProvider by lazy { ElapsedTimeProvider() }
    private val appDataRepository: AppDataRepository by lazy {
        AppDataRepository(getApplication(), defaultTimeProvider)
    }
    val appStartTracker: AppStartTracker by lazy {
        AppStartTracker(getApplication(), getApplication().dataStore, timestampRepository)
    }
    private val deviceDataSource: DeviceDataSource by lazy { DeviceDataSource() }
    private val deviceDataRepository: DeviceDataRepository by lazy { DeviceDataRepository(deviceDataSource) }
    val userInfoReporter: UserInfoReporter by lazy { UserInfoReporter(userInfoProvider) }
    private val timestampRepository: TimestampRepository by lazy { TimestampRepository(defaultTimeProvider) }
    /**
     * The scope runs on the default context of a new CoroutineDispatchers instance, not on the
     * shared dispatchers property.
     */
    val coroutineScope: CoroutineScope by lazy { CoroutineScope(CoroutineDispatchers().defaultContext.value) }
    private val consentStore: ConsentStore by lazy {
        ConsentStore(JsonDataStoreRepository(getApplication().dataStore, Gson()))
    }
    /**
     * The summary service and the report service below read the same appDataRepository and
     * timestampRepository instances, but each wraps them in its own factory.
     */
    val deviceSummaryService: DeviceSummaryService by lazy {
        val appData = appDataRepository
        val timestamps = timestampRepository
        val summaryFactory = AppDataSummaryFactory(timestamps, appData)
        DeviceSummaryService(summaryFactory, deviceDataRepository)
    }
    val deviceReportService: DeviceReportService by lazy {
        val app = getApplication()
        val deviceData = deviceDataRepository
        val appData = appDataRepository
        val timestamps = timestampRepository
        DeviceReportService(app, deviceData, AppDataSnapshotFactory(timestamps, appData))
    }
    /**
     * MediationController and BannerRequest share this provider, so wrappers cached by one are
     * visible to the other. The time provider is chosen when the provider is first built.
     */
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider by lazy {
        CachingMediationNetworkWrapperProvider(
            MediationNetworkWrapperCache(),
            MediationNetworkWrapperFactory(
                dispatchers,
                appSessionService,
                cmpEnrichedConsentRepository,
                getTimeProvider(),
                installationRepository,
                sessionProvider
            )
        )
    }
    /**
     * The base URL comes from HostSupplier on first read and does not change after that.
     */
    private val retrofit: Retrofit by lazy {
        val builder = Retrofit.Builder()
            .baseUrl(HostSupplier.getHost())
            .addConverterFactory(GsonConverterFactory.create())
        val client = okHttpClient
        // OkHttp runs application interceptors in the order they were added, so
        // ConnectionInterceptor runs first and HeadersInterceptor runs last before the request is
        // sent.
        val interceptors = listOf<Interceptor>(
            ConnectionInterceptor(),
            LoggingInterceptor(AdConfiguration, LogFormatter(), LogSanitizer()),
            HeadersInterceptor(appKey, installationRepository, sessionProvider, userInfoProvider, AdConfiguration)
        )
        // The shared client is extended with the SDK interceptors only for this Retrofit instance.
        val clientBuilder = client.newBuilder()
        for (interceptor in interceptors) {
            clientBuilder.addInterceptor(interceptor)
        }
        builder.client(clientBuilder.build()).build()
    }
    /**
     * All four API interfaces are created from the same Retrofit instance, so they share its host,
     * converter and intercepted client.
     */
    private val initializationApi: InitializationApi by lazy { retrofit.create(InitializationApi::class.java) }
    private val waterfallApi: WaterfallApi by lazy { retrofit.create(WaterfallApi::class.java) }
    private val notifierApi: NotifierApi by lazy { retrofit.create(NotifierApi::class.java) }
    val configApi: ConfigApi by lazy { retrofit.create(ConfigApi::class.java) }
    /**
     * The mediation wrapper factory, HeadersInterceptor and DefaultUserInfoProvider all read this
     * one installation repository.
     */
    private val installationRepository: InstallationRepository by lazy {
        DataStoreInstallationRepository(getApplication().dataStore)
    }
    private val timestampProvider: TimestampProvider by lazy { DefaultTimestampProvider() }
    val initializationService: InitializationService by lazy {
        InitializationService(initializationApi, InitializationRequestFactory(getApplication()), timestampProvider)
    }
    /**
     * Circuit breaker state lives in its own data store, separate from the shared dataStore that
     * holds the circuit breaker config.
     */
    private val circuitBreakerStateRepository: CircuitBreakerStateRepository by lazy {
        val app = getApplication()
        DataStoreCircuitBreakerStateRepository(app.circuitBreakerDataStore, timestampProvider)
    }
    private val circuitBreakerConfigRepository: CircuitBreakerConfigRepository by lazy {
        DataStoreCircuitBreakerConfigRepository(getApplication().dataStore)
    }
    /**
     * The config is read once and may be null. A config stored after this first read is not seen
     * by circuitBreakerWaterfallRepository.
     */
    private val circuitBreakerConfig: CircuitBreakerConfig? by lazy { circuitBreakerConfigRepository.getConfig() }
    private val waterfallRepository: WaterfallRepository by lazy { RemoteWaterfallRepository(waterfallApi) }

    // Only available when a circuit breaker configuration is stored.
    private val circuitBreakerWaterfallRepository: WaterfallRepository? by lazy {
        // For example, if no config is stored, this property is null and only the plain
        // waterfallRepository can be used.
        val config = circuitBreakerConfig
        if (config != null) {
            RemoteWaterfallRepository(
                CircuitBreakerWaterfallApi(waterfallApi, circuitBreakerStateRepository, dispatchers, config)
            )
        } else {
            null
        }
    }
    private val preloadQueue: PreloadQueue by lazy { PreloadQueue() }
    private val showingAdRegistry: ShowingAdRegistry by lazy { ShowingAdRegistry(eventNotifier) }
    /**
     * This builds adPreloader, and through it preloadLoader, so the first read of this value sets
     * up the whole preload chain.
     */
    private val adRepository: AdRepository by lazy {
        AdRepository(showingAdRegistry, adPreloader, preloadQueue, dispatchers, AdRepositoryConfig, eventNotifier)
    }
    private val preloadLoader: PreloadLoader by lazy {
        // The choice is made once, on first read. The circuit breaker path is taken only when the
        // toggle and isEnabled are both true, and in that case the `!!` requires
        // circuitBreakerConfig to be non-null.
        val repository = if (XMediatorToggles.isCircuitBreakerEnabled && circuitBreakerConfigRepository.isEnabled()) {
            circuitBreakerWaterfallRepository!!
        } else {
            waterfallRepository
        }
        PreloadLoader(
            repository,
            dispatchers,
            getTimeProvider(),
            appSessionService,
            appDetails,
            userInfoProvider,
            sessionProvider,
            sessionInfoProvider,
            cmpEnrichedConsentRepository,
            cacheRepository,
            showingAdRegistry,
            eventNotifier
        )
    }
    /**
     * This calls requireActivityProvider, so activityProvider has to be set before the first
     * preload is set up.
     */
    private val adPreloader: AdPreloader by lazy {
        val app = getApplication()
        val loader = preloadLoader
        val registry = showingAdRegistry
        AdPreloader(app, PreloadConfig, requireActivityProvider(), registry, loader)
    }
    /**
     * Collected events are sent through notifierApi, so they pass through the same interceptors as
     * the other SDK calls.
     */
    private val eventCollector: EventCollector by lazy {
        DefaultEventCollector(notifierApi, IdGenerator(), CoroutineDispatchers())
    }
    private val userInfoProvider: UserInfoProvider by lazy {
        DefaultUserInfoProvider(installationRepository, consentInfoProvider)
    }
    private val sessionInfoProvider: SessionInfoProvider by lazy { DefaultSessionInfoProvider(appSessionService) }
    private val adapterRegistry: AdapterRegistry by lazy {
        AdapterRegistry(dispatchers, getApplication(), jobFactoryProvider)
    }
    private val adRepositoryService: AdRepositoryService by lazy {
        AdRepositoryService(dispatchers, showingAdRegistry, adRepository)
    }
    /**
     * This creates a new ElapsedTimeProvider rather than reusing elapsedTimeProvider.
     */
    private val appVisibilityTracker: AppVisibilityTracker by lazy {
        val trackerDispatchers = dispatchers
        AppVisibilityTracker(IdGenerator(), ElapsedTimeProvider(), AppVisibilityState(), trackerDispatchers)
    }
    val debugMenuState: DebugMenuState by lazy { DebugMenuState() }
    /**
     * This is created eagerly. The debugging suite repository, testingToolsService and
     * networkStatusService share it, so they all see the same in-memory network data.
     */
    private val networkRepository = InMemoryNetworkRepository()
    val oneShakeDetector: OneShakeDetector by lazy { OneShakeDetector(getApplication()) }
    val displayInfoProvider: DisplayInfoProvider by lazy { DisplayInfoProvider(getApplication()) }
    private val debuggingSuiteRepository: DebuggingSuiteRepository by lazy {
        DebuggingSuiteRepositoryDefault(
            networkRepository
        )
    }
    private val inMemoryEventViewerRepository by lazy { InMemoryEventViewerRepository() }
    val testingToolsService: TestingToolsService by lazy {
        TestingToolsService(networkRepository, DefaultTestingToolsRepository())
    }
    /**
     * This combines the networks the debugging suite knows about, the stored selection and the
     * current network status.
     */
    val getSelectedNetwork: GetSelectedNetwork by lazy {
        GetSelectedNetwork(debuggingSuiteRepository, selectedNetworkRepository, networkStatusService)
    }

    val networkStatusService: NetworkStatusService by lazy {
        NetworkStatusService(networkRepository, networkStatusMapperService, CoroutineDispatchers())
    }
    private val cacheRepository: CacheRepository by lazy {
        CacheRepository(defaultTimeProvider, getApplication().dataStore, appVisibilityTracker, dispatchers)
    }
    private val consentInfoProvider: ConsentInfoProvider by lazy {
        DefaultConsentInfoProvider(cmpEnrichedConsentRepository)
    }

    /**
     * The local dispatchers value hides the shared property, so one new CoroutineDispatchers is
     * used by the reflection mapper, by both listed providers and by the cache wrapper.
     */
    val networkStatusMapperService: NetworkStatusMapperService by lazy {
        val dispatchers = CoroutineDispatchers()
        CacheNetworkStatusMapperService(
            ReflectionNetworkStatusMapperService(adaptersVersionProvider, dispatchers),
            listOf<NetworkStatusProvider>(
                MetaViaAdMobNetworkStatusProvider(dispatchers),
                HeliumAdaptersNetworkStatusProvider(dispatchers)
            ),
            dispatchers
        )
    }

    /**
     * Each call makes a new id, logger, event tracker, notifier, loader and controller. The
     * controller reuses the shared adapterRegistry, dispatchers and adRepositoryService.
     */
    fun createAd(
        adType: AdType,
        context: Context,
        placementId: String,
        isTest: Boolean,
        isNativeSimulated: Boolean
    ): BaseAdController {
        // If the context is not an Activity, the weak reference holds null and AdLoader receives
        // an empty reference.
        val activity: Activity? = context as? Activity
        val weakReferenceActivity = WeakReference(activity)
        // The same id is given to the logger, the event tracker, the loader and the controller.
        val id: String = UUID.randomUUID().short()
        val loggerAdapter = AdTypeLogger(adType.longName, id)
        val tracker = createEventTracker(placementId, adType, id)
        val adDispatchers = dispatchers
        val notifier = AdNotifierProvider(tracker, getTimeProvider())
        val adLoader = AdLoader(
            placementId,
            id,
            adType,
            weakReferenceActivity,
            isTest,
            isNativeSimulated,
            adapterRegistry
        )
        // This local value hides the lazy property of the same name and reads it once.
        val adRepositoryService = adRepositoryService
        return BaseAdController(
            id,
            placementId,
            adType,
            adDispatchers,
            loggerAdapter,
            notifier,
            adLoader,
            tracker,
            adRepositoryService,
            LoadStopWatch()
        )
    }

    /**
     * The toggle is read on every call. For example, when isLatencyFixDisabled is true, callers
     * get the shared SystemTimeProvider; otherwise they get elapsedTimeProvider.
     */
    fun getTimeProvider(): TimeProvider =
        if (XMediatorToggles.isLatencyFixDisabled) defaultTimeProvider else elapsedTimeProvider

    /**
     * Only AdType.INTERSTITIAL gets the interstitial bidder factories. Every other ad type gets
     * the default pair.
     */
    fun createMediationController(
        placementId: String,
        adType: AdType,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        uuid: String
    ): MediationController = createMediationController(
        placementId,
        if (adType == AdType.INTERSTITIAL) InterstitialBidderAdapterFactory() else DefaultBidderAdapterFactory(),
        if (adType == AdType.INTERSTITIAL) InterstitialServerBidderAdapterFactory() else DefaultServerBidderAdapterFactory(),
        application,
        activityWeakReference,
        uuid
    )

    /**
     * Every controller built here shares the caching wrapper provider and the enriched consent
     * repository. The time provider is picked at this call.
     */
    fun createMediationController(
        placementId: String,
        bidderAdapterFactory: BidderAdapterFactory,
        serverBidderAdapterFactory: ServerBidderAdapterFactory,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        uuid: String
    ): MediationController = MediationController(
        placementId,
        bidderAdapterFactory,
        serverBidderAdapterFactory,
        cachingMediationNetworkWrapperProvider,
        cmpEnrichedConsentRepository,
        getTimeProvider(),
        application,
        activityWeakReference,
        uuid,
        requireActivityProvider()
    )

    /**
     * Each call makes a new BannerRequest, which shares the caching wrapper provider, the activity
     * provider and the consent store with other banners.
     */
    fun createBannerTimeTracker(
        timeMeasurementTimeProvider: TimeProvider,
        uuid: String,
        activityWeakReference: WeakReference<Activity?>,
        adType: AdType,
        size: Banner.Size?
    ): BannerTimeTracker {
        val bannerRequest = BannerRequest(
            uuid,
            getApplication(),
            activityWeakReference,
            adType,
            size,
            dispatchers,
            cachingMediationNetworkWrapperProvider,
            requireActivityProvider(),
            consentStore
        )
        return BannerTimeTracker(bannerRequest, timeMeasurementTimeProvider, uuid)
    }

    /**
     * uuid may be null and is passed on unchanged to EventTracker.
     */
    fun createEventTracker(
        placementId: String,
        adType: AdType,
        uuid: String?
    ): EventTracker {
        val adTypeLoader = AdTypeLoader(
            adType,
            appDetails,
            sessionProvider,
            userInfoProvider,
            cmpEnrichedConsentRepository,
            appSessionService,
            cacheRepository,
            ShowingAdStateProvider(showingAdRegistry)
        )
        val eventPayloadFactory = EventPayloadFactory(placementId, adType, appDetails, AdConfiguration)
        val collector = eventCollector
        // The tracking toggle is read once here, so a tracker built now keeps this value even if
        // the toggle changes later.
        val trackingEnabled = XMediatorToggles.trackingEnabled
        // Viewer events are saved both to the in-memory repository and to the persistent store,
        // and are stamped with defaultTimeProvider.
        val saveViewerEvent = SaveViewerEvent(
            defaultTimeProvider,
            inMemoryEventViewerRepository,
            viewerEventStore,
            debuggingSuiteRepository
        )
        return EventTracker(
            adTypeLoader,
            eventPayloadFactory,
            collector,
            saveViewerEvent,
            trackingEnabled,
            uuid,
            Dispatchers.IO
        )
    }

    /**
     * Unlike preloadLoader, this method picks the waterfall repository again on every call from
     * the current toggle and the stored enabled state. Each call also builds a new banner time
     * tracker and a new job factory.
     */
    fun createBannerController(
        placementId: String,
        adType: AdType,
        uuid: String,
        showCachedAds: Boolean,
        isHeaderBiddingEnabled: Boolean,
        activityWeakReference: WeakReference<Activity?>,
        size: Banner.Size? = null,
        loadResultNotifier: LoadResultNotifier,
        waterfallLoadedFactory: WaterfallLoadedFactory = DefaultWaterfallLoadedFactory()
    ): WaterfallLoader {
        val waterfallRequestBuilder = WaterfallRequestBuilder(
            placementId,
            adType,
            showCachedAds,
            isHeaderBiddingEnabled,
            appDetails,
            userInfoProvider,
            sessionProvider,
            sessionInfoProvider,
            size,
            cmpEnrichedConsentRepository,
            cacheRepository,
            ShowingAdStateProvider(showingAdRegistry),
            WaterfallRequestExtras(null, null, null, null)
        )
        // The circuit breaker repository is used only when the toggle and the stored config enable it.
        val selectedWaterfallRepository =
            if (XMediatorToggles.isCircuitBreakerEnabled && circuitBreakerConfigRepository.isEnabled()) {
                // The `!!` here depends on circuitBreakerConfig having been non-null when it was
                // first read.
                circuitBreakerWaterfallRepository!!
            } else {
                waterfallRepository
            }
        return WaterfallLoader(
            placementId,
            waterfallRequestBuilder,
            selectedWaterfallRepository,
            dispatchers,
            getTimeProvider(),
            appSessionService,
            uuid,
            loadResultNotifier,
            XMediatorToggles.isPopulateExtrasEnabled,
            adType,
            DIComponent.notifiedEcpmService,
            XMediatorToggles,
            createBannerTimeTracker(getTimeProvider(), uuid, activityWeakReference, adType, size),
            jobFactoryProvider.create(adType, size),
            waterfallLoadedFactory
        )
    }

    fun requireActivityProvider(): ToggleableActivityProvider = activityProvider
    /**
     * This throws IllegalStateException with the initialization hint while application is still
     * null.
     */
    fun getApplication(): Application = checkNotNull(application) {
        "Application should not be null. Make sure to call " +
        "XMediator.initialize() before requesting any ads."
    }
    fun getImageDownloader(): ImageDownloader = imageDownloader
    fun getDefaultTimeProvider(): SystemTimeProvider = defaultTimeProvider
    /**
     * This returns true once appKey is assigned. It does not check application, okHttpClient or
     * the other fields that are set from outside.
     */
    fun isInitialized(): Boolean = this::appKey.isInitialized
}
