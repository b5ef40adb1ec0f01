/*
 * Holds the settings for cache reports: the phase names, optional size limits and an optional
 * partner filter.
 */
package com.weldedor.android.xmediator.core.internal

data class CacheReportConfig(
    val phases: List<String>,
    val maxSize: Int?,
    val maxPartnerSize: Int?,
    val partnerFilter: List<String>?,
)
