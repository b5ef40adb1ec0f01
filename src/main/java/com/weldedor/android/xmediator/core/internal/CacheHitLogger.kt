/*
 * Lazily builds a cache-hit log line naming the winning instance, or null.
 */
package com.weldedor.android.xmediator.core.internal

class CacheHitLogger(private val hitResult: TrackedLoad.Result?) : () -> String {
    override fun invoke() =  "onCacheChange: cache hit with ${hitResult?.waterfallResult?.winner?.instance}"
}
