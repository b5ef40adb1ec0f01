package com.weldedor.android.xmediator.core.internal

/**
 * Returns the last CPM and the impression count of [cpmHistory], or an empty map when it is empty.
 *
 * @param statPrefix A prefix prepended to each key
 */
fun <T : Any> buildImpressionStats(statPrefix: String, cpmHistory: List<T>): Map<String, Any?> {
    return if (cpmHistory.isEmpty()) {
        emptyMap()
    } else {
        // Example: prefix "b_" and history [1.2, 0.8] gives b_cpm_last=0.8 and
        // b_impression_count=2.
        mapOf(
            "${statPrefix}cpm_last" to cpmHistory.last(),
            "${statPrefix}impression_count" to cpmHistory.size
        )
    }
}
