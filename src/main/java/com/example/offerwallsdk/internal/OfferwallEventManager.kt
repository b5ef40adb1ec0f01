/*
 * Every dispatched descriptor goes to the tracking callback at once, then is either sent
 * immediately or, for the snapshot type, parked in a keyed map until one delayed coroutine flushes
 * the whole map. Sending merges metadata from metadataProvider into the payload without
 * overwriting keys the descriptor already holds, builds an OfferwallEvent and hands it to the
 * current pusher, or logs and drops it when none exists. pendingEvents is the lock for both the
 * map and batchJob, and a timer starts only when no active job exists, so one flush covers
 * everything queued within the interval.
 */
package com.example.offerwallsdk.internal

import android.util.Log
import com.example.offerwallsdk.OfferwallEvent
import com.example.offerwallsdk.OfferwallEventPusher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Forwards tracking events, holding batched event types back for a fixed interval before sending.
 */
internal class OfferwallEventManager(
    private val metadataProvider: () -> OfferwallEventMetadata,
    private val trackingCallback: (String, String, Map<String, Any?>) -> Unit,
    private val eventPusherProvider: () -> OfferwallEventPusher?,
    private val scope: CoroutineScope
) {
    /**
     * Only descriptors of these types take the batch path; every other type is sent straight from
     * dispatch.
     */
    private val batchedEventTypes = setOf("providers_availability_snapshot")
    /**
     * A later descriptor with the same key replaces the earlier one, so only the latest per key
     * reaches the flush.
     */
    private val pendingEvents = mutableMapOf<String, OfferwallEventDescriptor>()
    private val batchIntervalMs = 15_000L

    @Volatile
    private var batchJob: Job? = null

    /**
     * The callback fires for every event, batched or not, before any delay.
     */
    fun dispatch(descriptor: OfferwallEventDescriptor) {
        trackingCallback(descriptor.type, descriptor.provider, descriptor.payload)
        if (batchedEventTypes.contains(descriptor.type)) {
            enqueueBatched(descriptor)
        } else {
            sendNow(descriptor)
        }
    }

    private fun enqueueBatched(descriptor: OfferwallEventDescriptor) {
        synchronized(pendingEvents) {
            // The lifecycle id may arrive in the payload as a number or a numeric string;
            // descriptor.lifecycleId takes precedence over both.
            val lifecycleFromPayload = (descriptor.payload["lifecycle_id"] as? Number)?.toInt()
                ?: (descriptor.payload["lifecycle_id"] as? String)?.toIntOrNull()
            val lifecycle = descriptor.lifecycleId ?: lifecycleFromPayload
            // Provider "a" with lifecycle 3 gives key "providers_availability_snapshot:a:3", while
            // lifecycle null or 0 gives "providers_availability_snapshot:a", so snapshots from
            // different lifecycles do not replace each other.
            val key = if (
                descriptor.type == "providers_availability_snapshot" &&
                lifecycle != null && lifecycle != 0
            ) {
                "${descriptor.type}:${descriptor.provider}:$lifecycle"
            } else {
                "${descriptor.type}:${descriptor.provider}"
            }
            pendingEvents[key] = descriptor

            // Checking isActive as well lets a new timer start when the previous job finished or
            // was cancelled without clearing batchJob.
            if (batchJob == null || batchJob?.isActive != true) {
                batchJob = scope.launch {
                    delay(batchIntervalMs)
                    flushBatch()
                }
            }
        }
    }

    private suspend fun flushBatch() {
        val toSend = synchronized(pendingEvents) {
            // Cleared under the lock before sending, so an event queued while this batch is being
            // sent starts a fresh timer.
            batchJob = null
            // This return leaves flushBatch itself, because synchronized takes an inline lambda.
            if (pendingEvents.isEmpty()) return
            pendingEvents.values.toList().also {
                pendingEvents.clear()
            }
        }
        // Sending runs outside the lock, so dispatch callers are not blocked by it.
        toSend.forEach(::sendNow)
    }

    private fun sendNow(descriptor: OfferwallEventDescriptor) {
        val metadata = metadataProvider()
        val lifecycle = descriptor.lifecycleId ?: metadata.lifecycleId
        val timestamp = descriptor.timestampMs

        // putIfAbsent lets payload keys win: if the payload already has "user_id", the metadata
        // user id is not added; the extra capacity fits the five keys added here.
        val enrichedPayload = LinkedHashMap<String, Any?>(descriptor.payload.size + 5).apply {
            putAll(descriptor.payload)
            // Zero is treated like a missing lifecycle id.
            if (descriptor.includeLifecycleInPayload && lifecycle != null && lifecycle != 0) {
                putIfAbsent("lifecycle_id", lifecycle)
            }
            metadata.currentPlacement?.takeIf { it.isNotBlank() }?.let { putIfAbsent("placement", it) }
            metadata.currentUserId?.takeIf { it.isNotBlank() }?.let { putIfAbsent("user_id", it) }
            putIfAbsent("is_test_mode", metadata.isTestMode)
            putIfAbsent("timestamp_ms", timestamp)
        }

        val event = OfferwallEvent(
            type = descriptor.type,
            provider = descriptor.provider,
            xifa = metadata.xifa,
            appId = metadata.appId,
            platform = metadata.platform,
            country = metadata.country,
            appVersion = metadata.appVersion,
            sdkVersion = metadata.sdkVersion,
            deviceModel = metadata.deviceModel,
            osVersion = metadata.osVersion,
            lifecycleId = lifecycle,
            timestampMs = timestamp,
            data = enrichedPayload
        )

        // The pusher is fetched on each send, so batched events use whichever pusher exists at
        // flush time.
        val pusher = eventPusherProvider()
        if (pusher != null) {
            Log.d(
                "OfferwallSDK",
                "Enqueuing tracking event '${descriptor.type}' for provider '${descriptor.provider}'" +
                    if (lifecycle != null && lifecycle != 0) " (lifecycle=$lifecycle)" else ""
            )
            pusher.push(event)
        } else {
            Log.d(
                "OfferwallSDK",
                "Tracking event '${descriptor.type}' ignored because no event pusher is configured"
            )
        }
    }
}
