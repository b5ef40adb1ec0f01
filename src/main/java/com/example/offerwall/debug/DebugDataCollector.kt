/*
 * Collects debug state for an offerwall debug screen: a bounded queue of recent events, the last
 * request and config JSON, identifiers, the provider plan, experiment assignments, custom
 * properties and experiment overrides. All mutators except recordConfigRequest end by sending a
 * local broadcast, once a context is attached, so screens can re-read the getters. recordEvent
 * also parses a few event types into snapshot lists. The refresh helpers read live data from the
 * SDK debug bridge and fall back to empty or null when no bridge exists. Overrides flow both ways:
 * changes made here are pushed to the bridge, while syncs coming from the SDK suppress that push.
 */
package com.example.offerwall.debug

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.offerwallsdk.OfferwallSdk
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

class DebugDataCollector {
    private val idGen = AtomicLong(0)
	private val events = ConcurrentLinkedQueue<DebugEvent>()
	/**
	 * Cap on queued events; offering the 101st event evicts the oldest one, bringing the size back
	 * to 100.
	 */
	private val MAX_EVENTS = 100

	@Volatile private var ctx: Context? = null
	/**
	 * Keeps only the application context, so no Activity is retained; until this is called,
	 * notifyObservers does nothing.
	 */
	fun attachContext(c: Context) { this.ctx = c.applicationContext }
	companion object { const val ACTION_UPDATED = "com.example.offerwall.debug.DATA_UPDATED" }

	private fun notifyObservers() {
		// The intent carries no data; receivers must pull the current state through the getters.
		ctx?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(Intent(ACTION_UPDATED)) }
	}

	// Lightweight DTOs for debug screen
	data class CachedConfigDebugInfo(
	    val json: String,
	    val timestamp: Long,
	    val source: String,
	    val ageMs: Long
	)

	data class PendingEventDebugInfo(
	    val id: Long,
	    val type: String,
	    val provider: String,
	    val timestamp: Long,
	    val retryCount: Int,
	    val priority: String,
	    val payload: String
	)

	@Volatile var lastRequestJson: String? = null
		private set
	@Volatile var lastConfigJson: String? = null
		private set
	@Volatile var xifa: String? = null
		private set
	@Volatile var publisherUserId: String? = null
		private set
	@Volatile var hasAdvertisingId: Boolean? = null
		private set
	@Volatile var lastSegmentName: String? = null
		private set
    @Volatile var lastConfigSource: String? = null
        private set

    fun recordEvent(type: String, provider: String = "-", payload: Map<String, Any> = emptyMap(), level: DebugEvent.EventLevel = DebugEvent.EventLevel.INFO) {
		// Ids start at 1 and increase per call; the event is appended first and the queue is
		// trimmed afterwards.
		events.offer(DebugEvent(idGen.incrementAndGet(), System.currentTimeMillis(), type, provider, payload, level))
		while (events.size > MAX_EVENTS) { events.poll() }
        when (type) {
            "segment_updated", "config_success" -> {
				// A missing or non-string segment sets the name to null rather than keeping the
				// previous one.
				lastSegmentName = (payload["segment"] as? String)
			}
			"provider_plan_updated" -> {
				// Each plan entry becomes a ProviderPlanInfo; missing keys default to "unknown", 0
				// or false, and any Number priority is truncated to Int.
				val plan = (payload["plan"] as? List<*>) ?: emptyList<Any?>()
				lastProviderPlan = plan.map { item ->
					val map = item as Map<*, *>
					ProviderPlanInfo(
						provider = (map["provider"] as? String) ?: "unknown",
						priority = (map["priority"] as? Number)?.toInt() ?: 0,
						isActive = (map["is_active"] as? Boolean) ?: false,
						isInitialized = (map["is_initialized"] as? Boolean) ?: false,
						hasContent = (map["has_content"] as? Boolean) ?: false
					)
				}
			}
			"experiments_snapshot" -> {
				val raw = payload["experiments"] as? List<*> ?: emptyList<Any?>()
				lastExperimentAssignments = raw.mapNotNull { item ->
					try {
						// Fields are read by reflection, by name; a null item or any missing field
						// lands in the catch, and that item is dropped.
						val clazz = item!!::class.java
						val nameField = clazz.getDeclaredField("name").apply { isAccessible = true }
						val groupField = clazz.getDeclaredField("group").apply { isAccessible = true }
						val activeField = clazz.getDeclaredField("isActive").apply { isAccessible = true }
						val rawField = clazz.getDeclaredField("rawPayload").apply { isAccessible = true }
						ExperimentAssignmentInfo(
							name = nameField.get(item) as? String ?: "Unknown",
							group = groupField.get(item) as? String,
							isActive = activeField.get(item) as? Boolean ?: false,
							rawPayload = rawField.get(item) as? Map<String, Any> ?: emptyMap()
						)
					} catch (_: Exception) {
						null
					}
				}
			}
		}
		notifyObservers()
	}

	fun recordConfigResponse(json: String) {
		lastConfigJson = json
		// Only the JSON length goes into the event payload; the full text is kept in
		// lastConfigJson.
		recordEvent("config_received", payload = mapOf("size" to json.length))
	}

	/**
	 * Unlike the other setters, this one does not notify observers.
	 */
	fun recordConfigRequest(json: String) { lastRequestJson = json }

	fun updateIdentifiers(xifa: String?, publisherUserId: String?, hasAdId: Boolean?) {
		this.xifa = xifa
		this.publisherUserId = publisherUserId
		this.hasAdvertisingId = hasAdId
		notifyObservers()
	}

	@Volatile var lastProviderPlan: List<ProviderPlanInfo> = emptyList()
		private set

	@Volatile var lastExperimentAssignments: List<ExperimentAssignmentInfo> = emptyList()
		private set
    @Volatile var customProperties: Map<String, Any> = emptyMap()
        private set
    @Volatile private var experimentOverrides: Map<String, String> = emptyMap()

    // Set while syncing from the SDK so overrides are not pushed back to it
    @Volatile private var suppressBridgePropagation: Boolean = false

	data class ExperimentAssignmentInfo(
		val name: String,
		val group: String?,
		val isActive: Boolean,
		val rawPayload: Map<String, Any>
	)

	data class ProviderPlanInfo(
		val provider: String,
		val priority: Int,
		val isActive: Boolean,
		val isInitialized: Boolean,
		val hasContent: Boolean
	)

    fun updateCustomProperties(props: Map<String, Any>) {
        customProperties = props.toMap()
        notifyObservers()
    }

    fun getExperimentOverrides(): Map<String, String> = experimentOverrides.toMap()

    fun setExperimentOverride(experimentName: String, group: String?) {
        // A null or blank group removes the override; for example, ("exp", "B") sets exp to B, and
        // ("exp", "") then removes it.
        experimentOverrides = if (group.isNullOrBlank()) {
            experimentOverrides - experimentName
        } else {
            experimentOverrides + (experimentName to group)
        }
        // Skipped during syncExperimentOverridesFromSdk, so values that came from the SDK are not
        // sent back to it.
        if (!suppressBridgePropagation) {
            OfferwallSdk.getDebugBridge()?.setExperimentOverride(experimentName, group)
        }
        notifyObservers()
    }

    fun syncExperimentOverridesFromSdk(overrides: Map<String, String>) {
        suppressBridgePropagation = true
        try {
            // Replaces the whole map and drops entries with blank keys.
            experimentOverrides = overrides.filterKeys { it.isNotBlank() }
            notifyObservers()
        } finally {
            suppressBridgePropagation = false
        }
    }

	/**
	 * Returns a copy in insertion order, oldest first.
	 */
	fun getAllEvents(): List<DebugEvent> = events.toList()
	fun clear() {
		// Only the event queue is cleared; the last-seen snapshot fields keep their values.
		events.clear()
		notifyObservers()
	}

	// Refresh helpers
	fun getExperimentAssignments(): List<OfferwallSdk.ExperimentAssignment> {
		return OfferwallSdk.getDebugBridge()?.getLastExperimentAssignments() ?: emptyList()
	}

	fun getCustomPropertyDebugState(): Map<String, Any> {
		return customProperties
	}

	fun getCachedConfig(): CachedConfigDebugInfo? {
		// Returns null when there is no bridge or when the bridge has no cached config.
		return OfferwallSdk.getDebugBridge()?.getCachedConfig()?.let { CachedConfigDebugInfo(it.json, it.timestamp, it.source, it.ageMs) }
	}

	fun getPendingEvents(): List<PendingEventDebugInfo> {
		// Without a bridge, the result is an empty list.
		val bridge = OfferwallSdk.getDebugBridge() ?: return emptyList()
		return bridge.getPendingEvents().map { e ->
			PendingEventDebugInfo(
				id = e.id,
				type = e.type,
				provider = e.provider,
				timestamp = e.timestamp,
				retryCount = e.retryCount,
				priority = e.priority,
				payload = e.payload
			)
		}
	}

    fun updateConfigSource(source: String?) {
        lastConfigSource = source
        notifyObservers()
    }
}
