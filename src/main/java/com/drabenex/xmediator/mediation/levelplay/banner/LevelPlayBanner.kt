/*
 * Holds a LevelPlay banner layout and its size, with AdInfo mutable and possibly null until it is
 * set.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo

internal class LevelPlayBanner(
    val view: IronSourceBannerLayout,
    var adInfo: AdInfo? = null,
    val size: BannerSize
)
