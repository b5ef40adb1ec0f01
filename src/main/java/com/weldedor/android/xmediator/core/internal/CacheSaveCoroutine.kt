/*
 * Stores one local stats entry for a page record, combining the record's times with the loader's
 * current clock and banner time. It then saves the cache for that ad unit on the loader's
 * dispatcher.
 */
package com.weldedor.android.xmediator.core.internal

import java.util.Locale

import kotlinx.coroutines.withContext

class CacheSaveCoroutine(private val initialRecord: PageRecord, private val initialLoader: LocalStatsRecorder) {
    suspend fun run() {
        val record = initialRecord
        val loader = initialLoader
        val tracker = loader.tracker
        val timestamp = loader.timeProvider.now()
        val bannerTime = loader.bannerTime.get()
        val unitId = record.adUnitId
        val unitName = record.adUnitName
        // Locale.US keeps the lowercased placement id the same whatever the device locale.
        val placementId = record.placementId.lowercase(Locale.US)

        tracker.insert(LocalStatsEntry(id = 0L,
            adUnitId = unitId,
            adUnitName = unitName,
            placementId = placementId,
            loadToShowTime = bannerTime,
            loadToLoadTime = record.loadToLoadTime,
            totalScreenTime = record.totalScreenTime,
            timestamp = timestamp))
        // The cache save runs only after the insert call returns, and suspends until it finishes
        // on the loader's dispatcher.
        withContext(loader.dispatcher) { saveCache(loader, record.adUnitId) }
    }
}
