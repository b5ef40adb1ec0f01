/*
 * Immutable event record whose timestamp defaults to the current time at construction.
 */
package com.example.offerwallsdk.model

data class TrackingEvent(
    val type: String,
    val provider: String,
    val lifecycleId: Int,
    val payload: Map<String, Any>,
    val timestampMs: Long = System.currentTimeMillis()
) {
    /**
     * Computed on each read, in map iteration order; for example, a=1 and b=2 give "{a=1, b=2}",
     * and an empty payload gives "{}".
     */
    val payloadString: String
        get() = if (payload.isEmpty()) "{}"
        else payload.entries.joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value}" }
}
