package com.drabenex.xmediator.mediation.fairbid.utils

import android.content.res.Resources
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.fyber.fairbid.ads.banner.BannerSize as FairBidBannerSize

/** MREC keeps its size; phone and tablet banners take FairBid's smart size. */
internal fun BannerSize.toFairBidBannerSize() =
    if (this == BannerSize.Mrec) FairBidBannerSize.MREC else FairBidBannerSize.SMART

/** dp to pixels at the device's density. */
internal fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
