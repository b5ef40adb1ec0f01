// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api): what its ads share, the error codes
// and the stand-in's bid price (a CPM of 2.0 per 100,000 px² of ad, 10.0 for a full-screen ad).
package com.bytedance.sdk.openadsdk.api

import android.app.Application
import android.content.Context

internal object PangleStandIn {
    const val INVALID_PLACEMENT = 40006
    const val INVALID_SIZE = 40007

    fun price(area: Int?): Double = if (area == null) 10.0 else 2.0 * area / 100_000

    /** The app's context, as the SDK holds it once the app started. */
    fun context(): Context = Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication").invoke(null) as Application
}
