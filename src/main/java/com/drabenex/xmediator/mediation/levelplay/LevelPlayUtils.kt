package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.WaterfallConfiguration
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize

private const val REPORTED_ECPM = "reported_ecpm"

/**
 * eCPM of a loaded ad: its revenue per impression times 1000. Read as a property by the legacy
 * banner and as a function by the fullscreen adapters.
 */
internal val AdInfo.ecpm: Double get() = revenue * 1000

@JvmName("ecpmOf")
internal fun AdInfo.getEcpm(): Double = ecpm

internal fun LevelPlayAdInfo.getEcpm(): Double = revenue * 1000

/** A null eCPM reports no extras. */
internal fun Double?.toExtrasMap(): Map<String, Any?> = if (this == null) emptyMap() else mapOf(REPORTED_ECPM to this)

internal fun ImpressionData.toAdapterImpressionInfo(): AdapterImpressionInfo = AdapterImpressionInfo(
    revenue = revenue,
    precision = precision,
    networkName = adNetwork,
    extras = mapOf("auction_id" to auctionId, "placement" to placement)
)

/** Code and message are null when the SDK supplies no error. */
internal fun IronSourceError?.toAdapterLoadError(): AdapterLoadError =
    AdapterLoadError.RequestFailed(this?.errorCode, message = this?.errorMessage)

/** A null floor clears the ad type's earlier floor. */
internal fun setPriceFloorForAdType(adUnit: IronSource.AD_UNIT, priceFloor: Double?) {
    val configuration = priceFloor?.let { WaterfallConfiguration.builder().setFloor(it).build() }
        ?: WaterfallConfiguration.empty()
    IronSource.setWaterfallConfiguration(configuration, adUnit)
}

internal fun BannerSize.toLevelPlayAdSize(): LevelPlayAdSize = when (this) {
    BannerSize.Phone -> LevelPlayAdSize.BANNER
    BannerSize.Tablet -> LevelPlayAdSize.LEADERBOARD
    BannerSize.Mrec -> LevelPlayAdSize.MEDIUM_RECTANGLE
}
