/*
 * Builds request payloads for one placement by merging the fixed constructor settings with values
 * read fresh from the injected providers on every call. loadAdRequest returns an AdRequestData
 * carrying the app state and the optional banner size. loadBannerRequest returns a
 * BannerRequestData carrying the refresh config and the originating banner request instead. Both
 * calls read the session id, device details, user properties, consent and stats again each time,
 * so two requests with identical arguments can still differ. A creatives-cache report is attached
 * only when the sendCacheReport toggle is on, and is null otherwise.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles

internal class AdRequestFactory2(
    private val placementId: String,
    private val adType: AdType,
    private val useCache: Boolean,
    private val useHeaderBidding: Boolean,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val userPropertiesService: UserPropertiesService,
    private val appStatusProvider: AppStatusProvider,
    private val size: Banner.Size?,
    private val consentRepository: ConsentRepository,
    private val globalStatsReporter: GlobalStatsReporter,
    private val sessionScopeReporter: LoggerAdapter,
    private val cacheStatusReporter: CacheStatusReporter,
) {

    /**
     * The facade is kept instead of a stored id, so each request uses the session id that is
     * current when it is built.
     */
    private val sessionParams = SessionFacade

    /**
     * placementId is the factory's configured id and requestPlacementId is the caller's, and both
     * are sent; the cache status here is always read with the fixed key "m".
     */
    suspend fun loadAdRequest(
        requestPlacementId: String,
        placement: AdPlacement2,
        props: CustomProperties,
        extras: Map<String, Any>
    ) = AdRequestData(
        sessionId = sessionParams.getSessionId(),
        useCache = useCache,
        useHeaderBidding = useHeaderBidding,
        adType = adType,
        placementId = placementId,
        requestPlacementId = requestPlacementId,
        customProperties = props,
        placement = placement,
        extras = extras,
        bannerSize = size,
        appDetails = appDetails,
        deviceDetails = deviceProvider.getDeviceDetails(),
        userProperties = userPropertiesService.getUserProperties(),
        appState = appStatusProvider.get(),
        consentData = consentRepository.getConsentData(),
        globalStats = globalStatsReporter.collectStats(),
        sessionScope = sessionScopeReporter.collectStats(),
        creativesCache = if (XMediatorToggles.sendCacheReport) cacheStatusReporter.getCacheStatus("m") else null,
    )

    /**
     * requestPlacementId comes from bannerAdRequest.placementId and the cache report is keyed by
     * refreshRequest.cacheKey; bannerSize and appState are not set on this payload.
     */
    suspend fun loadBannerRequest(
        bannerAdRequest: AdRequest,
        refreshRequest: AdRequestConfig,
        adPlacement: AdPlacement2,
        props: CustomProperties,
        extras: Map<String, Any>,
    ) =
        BannerRequestData(
            sessionId = sessionParams.getSessionId(),
            useCache = useCache,
            useHeaderBidding = useHeaderBidding,
            adType = adType,
            placementId = placementId,
            requestPlacementId = bannerAdRequest.placementId,
            customProperties = props,
            placement = adPlacement,
            extras = extras,
            appDetails = appDetails,
            deviceDetails = deviceProvider.getDeviceDetails(),
            userProperties = userPropertiesService.getUserProperties(),
            globalStats = globalStatsReporter.collectStats(),
            consentData = consentRepository.getConsentData(),
            sessionScope = sessionScopeReporter.collectStats(),
            creativesCache = if (XMediatorToggles.sendCacheReport) cacheStatusReporter.getCacheStatus(refreshRequest.cacheKey) else null,
            adConfig = refreshRequest,
            bannerAdRequest = bannerAdRequest,
        )
}
