package com.example.offerwallsdk

import android.content.Context
import android.util.Log
import org.json.JSONObject

object OfferwallSdk {

    // Debug data collection methods, reached through reflection
    private fun sendDebugConfigResponse(json: String) {
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            // The collector is reached by method name and exact signature. If the collector
            // renames the method or changes its signature, this only logs a warning and the panel
            // gets no data.
            val method = collector.javaClass.getMethod("recordConfigResponse", String::class.java)
            method.invoke(collector, json)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug config response", e)
        }
    }

    internal fun sendDebugConfigSource(source: String) {
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod("updateConfigSource", String::class.java)
            method.invoke(collector, source)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug config source", e)
        }
    }

    private fun sendDebugIdentifiers() {
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod(
                "updateIdentifiers",
                String::class.java,
                String::class.java,
                java.lang.Boolean::class.java
            )
            // getMethod matches parameter types exactly, so the collector must declare
            // java.lang.Boolean here. A method taking primitive boolean would not be found, and
            // the call would only log a warning.
            method.invoke(collector, cachedXifa, publisherUserId, hasAdvertisingId)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug identifiers", e)
        }
    }

    private fun sendDebugCustomProperties() {
        if (!isDebugPanelEnabled()) return
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod("updateCustomProperties", Map::class.java)
            val state = buildCustomPropertyDebugState()
            Log.d("OfferwallSDK", "Sending ${state.size} custom properties to debug panel")
            method.invoke(collector, state)
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug custom properties", e)
        }
    }

    private fun buildCustomPropertyDebugState(): Map<String, DebugCustomProperty> {
        // The snapshot copy keeps the merge below stable while customProperties changes.
        val base = customProperties.toMap()
        // Rules and extras must be in memory before the merge, or every key would look unmodified.
        loadCustomPropertyRulesIfNeeded()
        val allKeys = mutableSetOf<String>()
        allKeys.addAll(base.keys)
        allKeys.addAll(customPropertyExtras.keys)

        return allKeys.associateWith { key ->
            val originalValue = base[key]
            val rule = customPropertyRules[key]
            val disabled = rule?.mode == "DROP"
            // An extra only counts when the key is absent from the base properties, so base values
            // win over extras.
            val fromExtras = !base.containsKey(key) && customPropertyExtras.containsKey(key)
            // DROP leaves the value unchanged, so modified equals original. OVERRIDE takes the
            // rule value, then the original, then the extra. For example, with base {a:"1"} and
            // rule a=OVERRIDE with no value, a shows "1" and is marked added.
            val modifiedValue = when {
                disabled -> originalValue ?: ""
                rule?.mode == "OVERRIDE" -> rule.value ?: originalValue ?: customPropertyExtras[key] ?: ""
                fromExtras -> customPropertyExtras[key] ?: ""
                else -> originalValue ?: ""
            }
            // added is true for every OVERRIDE key, even one that already exists in the base
            // properties.
            DebugCustomProperty(
                key = key,
                originalValue = originalValue ?: "",
                modifiedValue = modifiedValue,
                disabled = disabled,
                added = rule?.mode == "OVERRIDE" || (fromExtras)
            )
        }
    }

    private fun getCachedConfigInfo(): CachedConfigInfo? {
        val cache = configCache ?: return null
        // runBlocking holds the calling thread until the cache read finishes.
        return kotlinx.coroutines.runBlocking {
            loadCachedConfigInfo(cache)
        }
    }

    private fun getPendingEventsInfo(): List<PendingEventInfo> {
        val queue = eventQueue ?: return emptyList()
        return kotlinx.coroutines.runBlocking {
            loadPendingEvents(queue)
        }
    }

    private fun loadCustomPropertyRulesIfNeeded() {
        // Stored rules are read only once. Later preference writes are not picked up while the
        // flag stays set.
        if (customRulesLoaded) return
        // Without a context the flag stays false, so loading is retried on the next call.
        val context = applicationContext ?: return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        
        // Load rules
        prefs.getString("debug_custom_properties_rules", null)?.let { rulesJson ->
            runCatching {
                val json = JSONObject(rulesJson)
                // Clearing happens only after the JSON parses, so a malformed string leaves the
                // previous rules in place.
                customPropertyRules.clear()
                json.keys().forEach { key ->
                    val ruleObject = json.optJSONObject(key) ?: return@forEach
                    val mode = ruleObject.optString("mode", "")
                    // Entries with any other mode are skipped silently.
                    if (mode in setOf("KEEP", "DROP", "OVERRIDE")) {
                        // An absent "value" becomes null, which lets OVERRIDE fall back to the
                        // original value.
                        val overrideValue = if (ruleObject.has("value")) ruleObject.optString("value") else null
                        customPropertyRules[key] = CustomRule(mode = mode, value = overrideValue)
                    }
                }
            }.onFailure { Log.w("OfferwallSDK", "Failed to parse custom property rules", it) }
        }
        
        // Load extras (newly added properties)
        prefs.getString("debug_custom_properties_extras", null)?.let { extrasJson ->
            runCatching {
                val json = JSONObject(extrasJson)
                customPropertyExtras.clear()
                json.keys().forEach { key ->
                    val value = json.optString(key, "")
                    // Blank keys are dropped, and missing values become "".
                    if (key.isNotBlank()) {
                        customPropertyExtras[key] = value
                    }
                }
            }.onFailure { Log.w("OfferwallSDK", "Failed to parse custom property extras", it) }
        }
        
        // The flag is set even when parsing failed, so a bad stored string is not parsed again.
        customRulesLoaded = true
    }

    private fun persistCustomPropertyRules() {
        val context = applicationContext ?: return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        // JSONObject.quote escapes keys and values. The output has the same shape that
        // loadCustomPropertyRulesIfNeeded reads back.
        val serialized = customPropertyRules.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, rule) ->
            val valuePart = rule.value?.let { ",\"value\":${JSONObject.quote(it)}" } ?: ""
            "${JSONObject.quote(key)}:{\"mode\":\"${rule.mode}\"$valuePart}"
        }
        // Writing null for an empty map removes the key.
        prefs.edit().putString("debug_custom_properties_rules", if (serialized == "{}") null else serialized).apply()
    }

    private fun persistCustomPropertyExtras() {
        val context = applicationContext ?: return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        val serialized = customPropertyExtras.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${JSONObject.quote(key)}:${JSONObject.quote(value)}"
        }
        prefs.edit().putString("debug_custom_properties_extras", if (serialized == "{}") null else serialized).apply()
    }

    private var lastSentProviderPlan: List<Map<String, Any?>>? = null

    internal fun sendDebugProviderPlan() {
        if (!isDebugPanelEnabled()) return
        if (debugDataCollector == null) return
        try {
            val plan = providerPlan.mapIndexed { index, c ->
                mapOf(
                    "provider" to c.provider,
                    "priority" to c.priority,
                    "is_active" to (index == currentProviderIndex),
                    "is_initialized" to providerInitialized.getOrNull(index).orDefault(),
                    "has_content" to providerHasContent.getOrNull(index).orDefault()
                )
            }
            // List and Map equality compares contents. The first call always sends because the
            // last plan starts as null.
            val contentSame = (plan == lastSentProviderPlan)
            if (contentSame) {
                // Nothing meaningful changed; avoid creating noisy duplicate events
                Log.d("OfferwallSDK", "Skipping provider_plan_updated (unchanged payload)")
                return
            }
            // The plan is recorded before sending, so if sendDebugEvent throws, the same plan is
            // skipped afterwards.
            lastSentProviderPlan = plan
            sendDebugEvent(
                type = "provider_plan_updated",
                provider = "SDK",
                payload = mapOf("plan" to plan)
            )
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug provider plan", e)
        }
    }

    private fun sendDebugExperiments() {
        if (!isDebugPanelEnabled()) return
        if (debugDataCollector == null) return
        try {
            sendDebugEvent(
                type = "experiments_snapshot",
                provider = "SDK",
                payload = mapOf("experiments" to lastExperimentAssignments)
            )
        } catch (e: Exception) {
            Log.w("OfferwallSDK", "Failed to send debug experiments", e)
        }
    }

    /**
     * Emit a comprehensive initialization complete event with detailed provider information.
     */
    private fun emitProvidersInitializationComplete(results: List<ProviderInitializationResult>, totalDuration: Long) {
        val successful = results.count { it.status == "success" }
        val failed = results.count { it.status == "failed" }
        // An empty result list reports no_providers_available. With 3 results and 2 successes, the
        // status is partially_operational. Statuses other than "success" and "failed" count in
        // neither total.
        val sdkStatus = when {
            successful == 0 -> "no_providers_available"
            successful == results.size -> "fully_operational"
            else -> "partially_operational"
        }
        // The active provider is the first success in list order.
        val activeProvider = if (successful > 0) results.firstOrNull { it.status == "success" }?.provider else null
        val summary = results.map {
            mapOf(
                "provider" to it.provider,
                "status" to it.status,
                "duration_ms" to it.durationMs,
                "error" to it.error,
                "user_id" to it.userId,
                "placement" to it.placement
            )
        }
        emitEvent(
            type = "providers_initialization_complete",
            provider = "SDK",
            payload = mapOf(
                "total_providers" to results.size,
                "successful_providers" to successful,
                "failed_providers" to failed,
                "initialization_duration_ms" to totalDuration,
                "sdk_status" to sdkStatus,
                "active_provider" to activeProvider,
                "providers_summary" to summary,
                "all_providers_failed" to (successful == 0),
                "partial_failure" to (successful > 0 && successful < results.size)
            ),
            persist = false
        )
    }

    /** Emit a snapshot of provider availability for observability. */
    internal fun emitProvidersAvailabilitySnapshot() {
        val providersOut = ArrayList<Map<String, Any?>>()
        var availableCount = 0
        providerPlan.forEachIndexed { index, cfg ->
            val instance = providerInstances[index]
            // A missing content entry counts as no content. A provider is available only if it has
            // both an instance and content.
            val hasContent = providerHasContent.getOrNull(index) ?: false
            val isAvailable = instance != null && hasContent
            if (isAvailable) availableCount++
            providersOut.add(
                mapOf(
                    "provider" to cfg.provider,
                    "available" to isAvailable,
                    "has_content" to hasContent,
                    "last_checked" to System.currentTimeMillis()
                )
            )
        }
        val newLifecycle = currentLifecycleId
        val currentProvider = providerPlan.getOrNull(currentProviderIndex)
        emitEvent(
            type = "providers_availability_snapshot",
            provider = "SDK",
            payload = mapOf(
                "lifecycle_id" to (if (newLifecycle == 0) null else newLifecycle),
                "total_providers" to providerPlan.size,
                "available_providers" to availableCount,
                "active_provider" to currentProvider?.provider,
                "active_index" to currentProviderIndex,
                "providers" to providersOut,
                "sdk_ready" to (availableCount > 0),
                "no_providers_available" to (availableCount == 0),
                "all_providers_unavailable" to (availableCount == 0 && providerPlan.isNotEmpty())
            ),
            persist = false
        )
        lifecycleIdFromAvailability = true
    }

    private fun isNativeAdsAvailable(): Boolean {
        return try {
            // Only the presence of the class is checked. Catching Throwable also covers linkage
            // errors.
            Class.forName("com.ellavex.nativeads.NativeAdsManager")
            true
        } catch (e: Throwable) {
            false
        }
    }
}
