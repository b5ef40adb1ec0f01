package com.example.offerwallsdk.internal

/**
 * Configuration policy for event pushing behavior.
 * 
 * @property maxRetries Maximum number of retry attempts for failed requests (default: 3)
 * @property initialDelayMs Initial delay before first retry in milliseconds (default: 2000)
 * @property maxDelayMs Maximum delay between retries in milliseconds (default: 30000)
 * @property backoffMultiplier Multiplier for calculating next retry delay (default: 2.0)
 * @property persistToDisk Whether to persist events to disk for reliability (default: true)
 * @property maxQueueSize Maximum number of events to hold in memory queue (default: 1000)
 * @property batchSize Number of events to send in a single batch request (default: 10)
 * @property flushIntervalMs Interval to flush queued events in milliseconds (default: 30000)
 * @property maxEventAgeMs Maximum age of events before they are discarded (default: 7 days)
 */
data class EventPushPolicy(
    val maxRetries: Int = 3,
    val initialDelayMs: Long = 2000,
    val maxDelayMs: Long = 30000,
    val backoffMultiplier: Double = 2.0,
    val persistToDisk: Boolean = true,
    val maxQueueSize: Int = 1000,
    val batchSize: Int = 10,
    val flushIntervalMs: Long = 30000,
    val maxEventAgeMs: Long = 7 * 24 * 60 * 60 * 1000L // 7 days
)
