/*
 * Adapts a provider's banner load into the generic Loadable result that callers expect. It asks
 * the provider for a banner adapter at this loader's size, using the instance's parameters, the
 * application and the activity reference. A success is wrapped in a BannerAdInstanceAdapter with
 * BannerAdDefaults. An error is passed on unchanged.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import java.lang.ref.WeakReference

/**
 * The size is fixed at construction, so every load from this loader requests the same banner size.
 */
internal class BannerAdapterLoader(
    private val bannerSize: Banner.Size,
) : BannerLoader {

    override suspend fun load(
        provider: BannerAdapterProvider,
        instance: AdInstance,
        application: Application,
        activityRef: WeakReference<Activity>
    ): Either<AdapterLoadError, Loadable> {
        // The provider's error type already matches the return type, so only the success branch
        // needs converting.
        return when (val result: Either<AdapterLoadError, BannerAdapter> =
            provider.loadBannerAdapter(bannerSize, instance.parameters, application, activityRef)
        ) {
            is Either.Success -> success(
                BannerAdInstanceAdapter(result.value, BannerAdDefaults)
            )

            is Either.Error -> error(result.error)
        }
    }
}
