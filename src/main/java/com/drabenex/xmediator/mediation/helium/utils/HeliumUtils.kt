/*
 * Helpers for the Chartboost Mediation postbid banner: its log category, a mapping from core
 * banner sizes to Helium sizes, and a conversion of a mediation error into RequestFailed.
 */
package com.drabenex.xmediator.mediation.helium.utils

import com.chartboost.heliumsdk.ad.HeliumBannerAd.HeliumBannerSize
import com.chartboost.heliumsdk.domain.ChartboostMediationError
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-HELIUM-POSTBID")

val Category.Companion.heliumPostbid: Category get() = logCategory

/**
 * This when has no else branch, so adding a new BannerSize entry stops compilation until it is
 * mapped here.
 */
fun BannerSize.toHeliumBannerSize(): HeliumBannerSize = when (this) {
    BannerSize.Phone -> HeliumBannerSize.STANDARD
    BannerSize.Tablet -> HeliumBannerSize.LEADERBOARD
    BannerSize.Mrec -> HeliumBannerSize.MEDIUM
}

fun requestFailed(error: ChartboostMediationError): AdapterLoadError =
    AdapterLoadError.RequestFailed(reason = error.code, message = error.message)
