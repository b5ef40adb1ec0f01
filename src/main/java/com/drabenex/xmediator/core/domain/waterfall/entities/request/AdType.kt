package com.drabenex.xmediator.core.domain.waterfall.entities.request

/** The ad formats, by their value in requests and their long name in logs. */
enum class AdType(val value: String, val longName: String) {
    BANNER("banner", "Banner"),
    INTERSTITIAL("interstitial", "Interstitial"),
    REWARDED("rewarded", "Rewarded")
}
