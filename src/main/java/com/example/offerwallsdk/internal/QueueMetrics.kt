package com.example.offerwallsdk.internal

import com.example.offerwallsdk.resilience.EventPriority

/**
 * Metrics about the event queue.
 *
 * @property totalSize Total number of events in the queue
 * @property sizeByPriority Number of events categorized by priority level
 * @property maxSize Configured maximum queue size
 */
data class QueueMetrics(
    val totalSize: Int,
    val sizeByPriority: Map<EventPriority, Int>,
    val maxSize: Int
) {
    /**
     * Queue utilization as a percentage of [maxSize], or 0 when [maxSize] is not positive.
     */
    val utilizationPercent: Int
        get() = if (maxSize > 0) (totalSize * 100) / maxSize else 0
    
    /**
     * Convert to a map of the queue counters.
     */
    fun toMap(): Map<String, Any> {
        // Priorities missing from sizeByPriority report 0. Utilization uses integer division, so 7
        // of 30 gives 23, and it exceeds 100 when totalSize passes maxSize.
        return mapOf(
            "total_size" to totalSize,
            "max_size" to maxSize,
            "utilization_percent" to utilizationPercent,
            "critical_count" to (sizeByPriority[EventPriority.CRITICAL] ?: 0),
            "high_count" to (sizeByPriority[EventPriority.HIGH] ?: 0),
            "normal_count" to (sizeByPriority[EventPriority.NORMAL] ?: 0)
        )
    }
}
