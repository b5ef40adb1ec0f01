/*
 * Builds a log line pairing a generated lifecycle id with the loader's placement id.
 */
package com.weldedor.android.xmediator.core.internal

internal class LoadAdLogMessage constructor(
    private val loader: AdHandle,
    private val lifecycleId: String
) : () -> String {
    override fun invoke(): String = "Generated lid:${lifecycleId} - loadAd ${loader.placementId}"
}
