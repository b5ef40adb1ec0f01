/*
 * Purges old or surplus stored records, then loads and flushes any pending ones.
 */
package com.weldedor.android.xmediator.core.internal

import java.util.Calendar

internal class CacheCleanupJob(
    private val cache: StoredRecordsManager,
    private val repository: StoredRecordsRepository,
) {
    suspend fun run() {
        // The repository is attached before loadPending and flushPending run.
        cache.repository = repository
        val instance = Calendar.getInstance()
        // A retentionDays of 7 sets the cutoff to this moment seven days ago, in milliseconds.
        instance.add(Calendar.DAY_OF_YEAR, -cache.retentionDays)
        repository.purge(cache.maxRecords, instance.timeInMillis)
        cache.loadPending()
        cache.flushPending()
    }
}
