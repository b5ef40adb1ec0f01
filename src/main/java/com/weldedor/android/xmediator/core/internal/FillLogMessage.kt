/*
 * Builds the fill log line lazily, only when invoked. A null lid drops the prefix, so lid "a1"
 * with a success gives "(lid:a1) Fill = true" followed by the stats.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.core.Either

internal class FillLogMessage(
    private val owner: AdRequestContext,
    private val lid: String?,
    private val result: AdLoadState,
    private val stats: LoadStats,
) : () -> String {
    override fun invoke(): String {
        val strLid = lid?.let { "(lid:$lid)" } ?: ""
        val fill = result.loadResult is Either.Success
        return "$strLid Fill = $fill $stats"
    }
}
