package com.drabenex.xmediator.mediation.helium.entities

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException
import com.drabenex.xmediator.core.domain.banner.BannerSize

/** What Chartboost Mediation reported when it cached a banner: the winning bid, or an error. */
data class HeliumBannerResult(
    val winningBidInfo: Map<String, String>,
    val loadId: String?,
    val error: ChartboostMediationAdException?
)

/** The Chartboost Mediation placement a postbid banner loads, and its size. */
data class PostbidBannerParams(val placementName: String, val bannerSize: BannerSize)

/** The partner whose bid won, as the winning bid info names it. */
fun getPartnerId(winningBidInfo: Map<String, String>): String? = winningBidInfo["partner_id"]
