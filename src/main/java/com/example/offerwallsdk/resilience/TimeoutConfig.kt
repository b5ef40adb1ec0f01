package com.example.offerwallsdk.resilience

/**
 * Timeout configuration for OkHttp client.
 */
data class TimeoutConfig(
    val connectTimeoutMs: Long,
    val readTimeoutMs: Long,
    val writeTimeoutMs: Long
) {
    /**
     * Converts to OkHttp timeout triple.
     */
    fun toOkHttpTimeouts(): Triple<Long, Long, Long> {
        // The order is connect, read, write, and callers read it by position.
        return Triple(connectTimeoutMs, readTimeoutMs, writeTimeoutMs)
    }
}
