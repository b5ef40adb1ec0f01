/*
 * Works out how many impressions a placement may still show under optional daily and hourly caps,
 * using a record read through AdCapDao. Stored counts are reset first when their window has
 * expired or its start lies in the future. They are then subtracted from each configured cap.
 */
package com.moloco.sdk.internal.adcap

import com.moloco.sdk.internal.db.AdCapDao
import com.moloco.sdk.internal.db.AdCapRecord
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.Clock
import kotlinx.coroutines.withContext

class PlacementAdCapCounter(
    private val placementId: String,
    private val dailyCap: Int?,
    private val hourlyCap: Int?,
    private val adCapDao: AdCapDao
) : AdCapCounter {

    override suspend fun getRemainingImpressions(): Int? {
        val record = fetchCapRecord()
        // Example: dailyCap 10 with 12 day impressions gives -2, clamped to 0, and hourlyCap 3
        // with 1 hour impression gives 2, so the smaller value 0 is returned. A null result means
        // no cap is set.
        val remainingByDaily = dailyCap?.let { it - record.dayImpressions }?.coerceAtLeast(0)
        val remainingByHourly = hourlyCap?.let { it - record.hourImpressions }?.coerceAtLeast(0)

        return when {
            remainingByHourly != null && remainingByDaily != null -> minOf(remainingByHourly, remainingByDaily)
            remainingByDaily != null -> remainingByDaily
            remainingByHourly != null -> remainingByHourly
            else -> null
        }
    }

    override suspend fun recordCapReset() {
        // Runs the DAO update in the context of the ScopeProvider scope, passing the placement id
        // and the current time.
        withContext(ScopeProvider.getScope().coroutineContext) { adCapDao.updateAdCap(placementId, Clock.currentTimeMillis()) }
    }

    private suspend fun fetchCapRecord(): AdCapRecord {
        val record = adCapDao.getAdCap(placementId) ?: return AdCapRecord(placementId = placementId)
        val currentTime = Clock.currentTimeMillis()

        // Daily window: 24 hours
        val dailyStartTime = record.dayStartTime
        // A day window expires once 86,400,000 ms have passed, so a start exactly one day ago
        // gives 0 and resets the count. A start later than now, as after a clock change, also
        // resets it.
        val dailyImpressions = if (dailyStartTime != null && (dailyStartTime > currentTime || 86_400_000L - (currentTime - dailyStartTime) <= 0L)) 0 else record.dayImpressions
        val safeDailyStartTime = if (dailyStartTime != null && (dailyStartTime > currentTime || 86_400_000L - (currentTime - dailyStartTime) <= 0L)) null else dailyStartTime

        // Hourly window: 1 hour
        val hourlyStartTime = record.hourStartTime
        val hourlyImpressions = if (hourlyStartTime != null && (hourlyStartTime > currentTime || 3_600_000L - (currentTime - hourlyStartTime) <= 0L)) 0 else record.hourImpressions
        val safeHourlyStartTime = if (hourlyStartTime != null && (hourlyStartTime > currentTime || 3_600_000L - (currentTime - hourlyStartTime) <= 0L)) null else hourlyStartTime

        return AdCapRecord(placementId, dailyImpressions, safeDailyStartTime, hourlyImpressions, safeHourlyStartTime)
    }
}
