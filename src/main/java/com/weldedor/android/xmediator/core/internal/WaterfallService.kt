/*
 * Turns ad request data into request DTOs, sends them through WaterfallApi and converts the reply
 * into a domain Waterfall. Both fetch methods copy their input's fields inside a with block. They
 * add shared parts such as device info, lifetime scope in whole seconds, session scope and cache
 * state, then hand the DTO to the same api call. parseResponse fills defaults for missing load and
 * refresh settings and drops some server-bidding adapters. Each fetch runs inside handleRequest,
 * whose value is the returned Either.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.handleRequest

import java.util.Locale

import retrofit2.Response

class WaterfallService(private val api: WaterfallApi) : AdapterWrapper {

    /**
     * Builds the first-request DTO with prebid results from buildPrebids and a banner size only
     * when bannerSize is non-null. An exception from parseResponse is raised inside the
     * handleRequest block.
     */
    override suspend fun fetchWaterfall(waterfallRequest: AdRequestData): Either<HttpError, Waterfall> {
        return handleRequest {
            with(waterfallRequest) {
                val request = RequestDTO(
                    adapters = this.placementId,
                    enabledAdapters = enabledAdaptersOf(mediationConfig),
                    disabledAdapters = disabledAdaptersOf(mediationConfig),
                    extras = this.extras,
                    credentials = this.credentials,
                    type = this.adType.value,
                    refreshRate = this.refreshRate,
                    minEcpm = this.minEcpm,
                    slots = this.slots,
                    bidders = buildPrebids(this),
                    deviceInfo = DeviceInfo.from(device),
                    connectivityInfo = AppStatusDto(
                        appStatus.appVersion,
                        appStatus.sdkVersion,
                        appStatus.osVersion,
                        appStatus.isTablet,
                        appStatus.isLimitAdTracking,
                        appStatus.networkType,
                        appStatus.orientation
                    ),
                    size = bannerSize?.let { size -> PlacementSize(width = size.width, height = size.height) },
                    userProperties = UserPropertiesMapper.from(userProperties),
                    customProperties = customProperties.all,
                    locations = LocationInfoDto.from(locationInfo),
                    scope = LifetimeScope(
                        adStartTime = lifetimeStats.report.adStartTime.inWholeSeconds,
                        initTime = lifetimeStats.report.initTime.inWholeSeconds,
                        appId = lifetimeStats.report.appId
                    ),
                    sessionScope = SessionScope.from(sessionStats),
                    cacheServerState = CachesStateDto.from(cachesState)
                )
                // Placement id and type are taken from the built DTO, not from the input, and the
                // Response is then parsed by parseResponse.
                api.fetchWaterfall(request, request.getPlacementId(), request.getType())
            }.parseResponse()
        }
    }

    /**
     * Builds the follow-up DTO from the previous waterfall: its id, loaded and failed instances,
     * winner if any, request and session ids, and extras defaulting to an empty map. The arguments
     * are positional, so their order must match the NextWaterfallRequestDTO constructor.
     */
    override suspend fun fetchNextWaterfall(nextWaterfallRequest: NextWaterfallRequest): Either<HttpError, Waterfall> {
        return handleRequest {
            with(nextWaterfallRequest) {
                // Present only when a report exists; elapsed times become whole milliseconds, e.g.
                // 1.5 s becomes 1500, and stay null when unknown.
                val adOpportunity = adOpportunityReport?.let { report ->
                    AdOpportunityDto(
                        report.requestCount,
                        report.fillCount,
                        report.impressionCount,
                        report.timeSinceLastRequest?.inWholeMilliseconds,
                        report.timeSinceLastImpression?.inWholeMilliseconds
                    )
                }
                // With dynamic stats enabled, dynamicStats replace the previous waterfall's stats.
                // With instance caching enabled, an empty list is sent in place of null.
                // LifetimeScope times are truncated, so 2.9 s is sent as 2.
                val request = NextWaterfallRequestDTO(
                    this.placementId,
                    enabledAdaptersOf(mediationConfig),
                    disabledAdaptersOf(mediationConfig),
                    this.extras,
                    this.credentials,
                    previousWaterfall.waterfallId,
                    this.refreshRate,
                    this.minEcpm,
                    toInstanceDtos(previousWaterfall.loadedInstances),
                    previousWaterfall.winner?.let { winner -> toWinnerDto(winner) },
                    customProperties.all,
                    UserPropertiesMapper.from(userProperties),
                    this.adType.value,
                    DeviceInfo.from(device),
                    if (XMediatorToggles.isDynamicStatsEnabled) dynamicStats else previousWaterfall.stats,
                    previousWaterfall.extras ?: emptyMap(),
                    toInstanceDtos(previousWaterfall.failedInstances),
                    previousWaterfall.requestId.value,
                    previousWaterfall.sessionId.value,
                    LocationInfoDto.from(locationInfo),
                    adOpportunity?.let { AdOpportunityStatsDto(it, null) },
                    LifetimeScope(
                        adStartTime = lifetimeStats.report.adStartTime.inWholeSeconds,
                        initTime = lifetimeStats.report.initTime.inWholeSeconds,
                        appId = lifetimeStats.report.appId
                    ),
                    PhaseDto(phase.name),
                    if (XMediatorToggles.isInstanceCachingEnabled) emptyList() else null,
                    SessionScope.from(sessionStats),
                    CachesStateDto.from(cachesState)
                )
                api.fetchWaterfall(request, request.getPlacementId(), request.getType())
            }.parseResponse()
        }
    }

    /**
     * Returns server results first, then client results. Server entries carry only name, extras
     * and latency, or an error with null latency. Client entries add instance id, bid type and, on
     * success, ecpm, and keep latency even on error.
     */
    private fun buildPrebids(waterfallRequest: AdRequestData): List<PrebidResultDto> {
        val serverPrebids = waterfallRequest.prebidResults.serverResults.map { serverResult ->
            val name = serverResult.instance.name
            when (val result = serverResult.result) {
                is Either.Success -> PrebidResultDto(name, null, null, null, result.value.extras, serverResult.latency.value, null)
                is Either.Error -> PrebidResultDto(name, null, null, null, emptyMap(), null, errorDescriptionOf(result.error))
            }
        }
        val clientPrebids = waterfallRequest.prebidResults.clientResults.map { clientResult ->
            val instance = clientResult.instance
            val name = instance.name
            val instanceId = instance.configuration.instanceId
            // A missing bid type stays null; Locale.US keeps the lowercasing the same on every
            // device.
            val bidType = clientResult.instance.configuration.bidType?.name?.lowercase(Locale.US)
            val latency = clientResult.latency.value
            when (val result = clientResult.result) {
                is Either.Success -> PrebidResultDto(name, instanceId, bidType, result.value.ecpm, result.value.extras, latency, null)
                is Either.Error -> PrebidResultDto(name, instanceId, bidType, null, emptyMap(), latency, errorDescriptionOf(result.error))
            }
        }
        return serverPrebids + clientPrebids
    }

    /**
     * Yields a Waterfall only for a successful response with a body; otherwise throws
     * IllegalStateException carrying the HTTP code and message.
     */
    private fun Response<WaterfallResponse>.parseResponse(): Waterfall =
        body()
            ?.takeIf { isSuccessful }
            ?.let { configBody ->
                val priority = configBody.loadSettings?.priority?.toInt() ?: -1
                val timeout = configBody.loadSettings?.timeout ?: Long.MAX_VALUE
                // A refresh rate of 0 counts as absent, and a multiplier of 0 becomes 1.
                val allowedRefreshRateInMs = configBody.refreshRate.takeUnless { it == 0L }
                val refreshRateMultiplier = configBody.refreshRateMultiplier.takeUnless { it == 0L } ?: 1L
                // With the disable-autorefresh toggle on, an absent rate turns refresh off; with
                // it off, the rate falls back to 30000 ms. Example: rate 0 and multiplier 0 give
                // Disabled with the toggle on, or Refresh(30000, 1) with it off.
                val refreshConfig = when {
                    XMediatorToggles.isAllowBannerDisableAutorefresh -> {
                        if (allowedRefreshRateInMs == null) ConfigSource.Disabled
                        else ConfigSource.Refresh(refreshRateInMs = allowedRefreshRateInMs, refreshRateMultiplier = refreshRateMultiplier)
                    }
                    else -> {
                        ConfigSource.Refresh(refreshRateInMs = allowedRefreshRateInMs ?: 30000L, refreshRateMultiplier = refreshRateMultiplier)
                    }
                }

                // Filtering is skipped when bidders is null or empty or the legacy comparison
                // toggle is on. Matching uses AdapterDTO equality.
                val bidders = configBody.bidders
                // Server-bidding adapters are only kept when they are also listed as bidders
                val adapters = if (!bidders.isNullOrEmpty() && !XMediatorToggles.ffiLegacyComparisonEnabled) {
                    configBody.adapters.filterNot { adapterDTO ->
                        adapterDTO.type == "server_bidding" && !bidders.contains(adapterDTO)
                    }
                } else {
                    configBody.adapters
                }

                // Bidders are mapped unfiltered and stay null when the body has none.
                Waterfall(
                    plugins = configBody.plugins,
                    info = configBody.info,
                    adapters = adapters.map(AdapterDTO::toDomain),
                    bidders = configBody.bidders?.map(AdapterDTO::toDomain),
                    priority = priority,
                    timeout = timeout,
                    configSource = refreshConfig,
                    customProperties = configBody.customProperties,
                    phase = configBody.phase?.toPhase()
                )
            } ?: throw IllegalStateException("${code()} - ${message()}")
}
