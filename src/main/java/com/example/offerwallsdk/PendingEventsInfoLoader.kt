/*
 * Builds a debug listing of events waiting in the EventQueue. It reads type, provider and data
 * from each stored JSON string and joins them with queue metadata. An entry that fails to parse is
 * logged and dropped by mapNotNull. A failure reading the queue returns an empty list.
 */
package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.resilience.EventQueue
import org.json.JSONObject

internal suspend fun loadPendingEventsInfo(eventQueue: EventQueue): List<PendingEventInfo> {
    return try {
        eventQueue.getAllForDebug().mapNotNull { queued ->
            try {
                val json = JSONObject(queued.eventJson)
                PendingEventInfo(
                    id = queued.id,
                    type = json.optString("type", "unknown"),
                    provider = json.optString("provider", "unknown"),
                    timestamp = queued.timestamp,
                    retryCount = queued.retryCount,
                    priority = queued.priority.name,
                    payload = json.optJSONObject("data")?.toString() ?: "{}"
                )
            } catch (e: Exception) {
                Log.w("OfferwallSDK", "Error parsing event ${queued.id}", e)
                null
            }
        }
    } catch (e: Exception) {
        Log.w("OfferwallSDK", "Error loading pending events", e)
        emptyList()
    }
}
