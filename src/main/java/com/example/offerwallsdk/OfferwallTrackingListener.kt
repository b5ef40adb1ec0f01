/*
 * Receives tracking events by type and provider, with optional extra data.
 */
package com.example.offerwallsdk

interface OfferwallTrackingListener {
    fun onEvent(eventType: String, provider: String, data: Map<String, Any?> = emptyMap())
}
