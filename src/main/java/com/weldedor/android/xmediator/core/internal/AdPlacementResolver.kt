/*
 * Resolves an ad request into a load result by first building a mediation controller for the
 * current activity and then running prebidding on it. The prebid outcome goes to the request's
 * listener. A waterfall controller is then built with an event tracker, the session test and
 * verbose flags, and the optional banner size, and it does the final load. Prebidding must finish
 * before the waterfall starts, because its response is passed into the waterfall load. The
 * activity is passed on only as a WeakReference.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Application
import com.weldedor.android.xmediator.core.domain.context.ActivityProvider
import kotlinx.coroutines.coroutineScope
import java.lang.ref.WeakReference

internal class AdPlacementResolver(private val application: Application,
                                   private val bidsFactory: BidsFactory,
                                   private val resolveWaterfallFactory: ControllerBuilder,
                                   private val notifyServiceFactory: NotifyServiceFactory,
                                   private val activityProvider: ActivityProvider,
                                   private val adCacheService: AdCacheService,
                                   private val adCacheType: AdCacheType,
                                   private val sessionParamsRepository: AdRepository) : PlacementRepository {

    private val resolverTag = "$adCacheType(ap_resolver)"

    override suspend fun load(adRequest: AdRequest) = with(adRequest) {

        resolverTag.log { "to resolve $adRequest" }

        val activity = activityProvider.provide()
        val weakActivity = WeakReference(activity)
        // Banner caches build the controller with their own size plus default banner params, while
        // every other cache type is mapped to an ad type.
        val mc: MediationController = if (adCacheType is AdCacheType.Banner) {
            ServiceLocator.buildMediationController(
                placement.id,
                SizedBannerParams(adCacheType.size),
                DefaultBannerParams(),
                application,
                weakActivity,
                uuid
            )
        } else {
            ServiceLocator.createMediationController(
                placement.id,
                adCacheType.toAdType(),
                application,
                weakActivity,
                uuid
            )
        }
        // coroutineScope suspends until PrebidWork and any child coroutines it launches in this
        // scope complete, so the response is final here.
        val prebiddingResponse = coroutineScope { PrebidWork(mc)(this) }
        loadListener?.onPrebiddingFinished(prebiddingResponse.toPublic())

        val adType = adCacheType.toAdType()
        val eventTracker = ServiceLocator.createEventTracker(placement.id, adType, uuid)

        // The banner size is non-null only for Banner caches, so other types pass null.
        val crw = resolveWaterfallFactory(
            placement,
            uuid,
            weakActivity,
            eventTracker,
            sessionParamsRepository.get().test,
            sessionParamsRepository.get().verbose,
            adCacheType.takeAs<AdCacheType.Banner>()?.size,
            adCacheService,
            adType,
            WaterfallLoadedFactory(),
        )

        // Inside with(adRequest), lifecycleId and customProperties are read from the request.
        return@with crw.load(lifecycleId, prebiddingResponse, customProperties)
    }
}
