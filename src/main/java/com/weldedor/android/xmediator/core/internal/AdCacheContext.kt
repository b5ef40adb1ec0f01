/*
 * Pairs a cache service with the ad cache type it serves.
 */
package com.weldedor.android.xmediator.core.internal

internal class AdCacheContext(val cacheService: AdCacheService, val adCacheType: AdCacheType)
