package com.example.offerwallsdk

import android.content.Context
import android.util.Log
import com.example.offerwall.adapter.api.TestModeConfigurable
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import java.util.Locale

object OfferwallSdk {
    private val customProperties = mutableMapOf<String, String>()
    private val customPropertyExtras = mutableMapOf<String, String>()
    @Volatile
    private var applicationContext: Context? = null
    private val customPropertyRules = mutableMapOf<String, CustomRule>()
    @Volatile private var experimentOverrides: Map<String, String> = emptyMap()
    @Volatile private var experimentOverrideIds: Map<String, String> = emptyMap()
    @Volatile private var debugDataCollector: Any? = null
    @Volatile private var debuggingStatusActive: Boolean = false
    @Volatile private var debuggingStatusFromBackend: Boolean? = null
    internal val providerInstances = mutableListOf<InternalOfferwallProvider>()

    /** Sets a custom property tracked by the SDK. A value that sanitizes to null removes the property. */
    fun setCustomProperty(key: String, value: Any?) {
        val normalizedKey = sanitizeCustomPropertyKey(key)
        if (normalizedKey == null) {
            Log.w("OfferwallSDK", "Ignoring custom property with blank key")
            return
        }
        val normalizedValue = sanitizeCustomPropertyValue(value)
        if (normalizedValue == null) {
            if (customProperties.remove(normalizedKey) != null) {
                Log.d("OfferwallSDK", "Removed custom property '$normalizedKey'")
                if (normalizedKey == "test_mode") {
                    setDebuggingEnabled(false) // Server always wins: won't disable if server said true
                    propagateTestModeFlag()
                }
                sendDebugCustomProperties()
            }
        } else {
            customProperties[normalizedKey] = normalizedValue
            Log.d("OfferwallSDK", "Set custom property '$normalizedKey'")
            if (normalizedKey == "test_mode") {
                val testValue = normalizedValue.lowercase(Locale.US)
                val isTrue = testValue == "true" || testValue == "1" || testValue == "yes" || testValue == ""
                setDebuggingEnabled(isTrue)
                propagateTestModeFlag()
            }
            sendDebugCustomProperties()
        }
    }

    /** Replaces all custom properties at once. */
    fun setCustomProperties(properties: Map<String, Any?>) {
        customProperties.clear()
        for ((key, rawValue) in properties) {
            val normalizedKey = sanitizeCustomPropertyKey(key) ?: continue
            val normalizedValue = sanitizeCustomPropertyValue(rawValue) ?: continue
            customProperties[normalizedKey] = normalizedValue
        }
        Log.d("OfferwallSDK", "Bulk set ${customProperties.size} custom properties")
        val testModeValue = customProperties["test_mode"]?.lowercase(Locale.US)
        if (testModeValue != null) {
            setDebuggingEnabled(testModeValue == "true" || testModeValue == "1" || testModeValue == "yes" || testModeValue == "")
        } else {
            // No test_mode property: debugging is switched off unless the server flag enabled it.
            if (debuggingStatusFromBackend == null) loadServerDebuggingStatus()
            if (debuggingStatusFromBackend != true) {
                setDebuggingEnabled(false)
            }
        }
        propagateTestModeFlag()
        sendDebugCustomProperties()
    }

    /** Removes a single custom property. */
    fun removeCustomProperty(key: String) {
        val normalizedKey = sanitizeCustomPropertyKey(key) ?: return
        if (customProperties.remove(normalizedKey) != null) {
            Log.d("OfferwallSDK", "Removed custom property '$normalizedKey'")
            if (normalizedKey == "test_mode") {
                setDebuggingEnabled(false) // Server always wins: won't disable if server said true
                propagateTestModeFlag()
            }
            sendDebugCustomProperties()
        }
    }

    /** Clears all tracked custom properties. */
    fun clearCustomProperties() {
        customProperties.clear()
        Log.d("OfferwallSDK", "Cleared all custom properties")
        // Debugging is switched off unless the server flag enabled it.
        if (debuggingStatusFromBackend == null) loadServerDebuggingStatus()
        if (debuggingStatusFromBackend != true) {
            setDebuggingEnabled(false)
        }
        propagateTestModeFlag()
        sendDebugCustomProperties()
    }
    
    // Debug Panel Methods - Override/Inhibit control

    fun setCustomPropertyOverride(key: String, value: String?) {
        if (!isDebugPanelEnabled()) return

        val normalizedKey = sanitizeCustomPropertyKey(key) ?: return
        if (value.isNullOrBlank()) {
            val existingRule = customPropertyRules[normalizedKey]
            if (existingRule?.mode == "OVERRIDE") {
                customPropertyRules.remove(normalizedKey)
            }
            if (customPropertyExtras.remove(normalizedKey) != null) {
                persistCustomPropertyExtras()
            }
        } else {
            if (!customProperties.containsKey(normalizedKey)) {
                customPropertyExtras[normalizedKey] = value
                persistCustomPropertyExtras()
                customPropertyRules.remove(normalizedKey)
            } else {
                customPropertyRules[normalizedKey] = CustomRule("OVERRIDE", value)
            }
        }
        persistCustomPropertyRules()
        sendDebugCustomProperties()
    }
    
    fun setCustomPropertyInhibited(key: String, inhibited: Boolean) {
        if (!isDebugPanelEnabled()) return
        val normalizedKey = sanitizeCustomPropertyKey(key) ?: return
        
        if (inhibited) {
            customPropertyRules[normalizedKey] = CustomRule("DROP")
        } else {
            val existingRule = customPropertyRules[normalizedKey]
            if (existingRule?.mode == "DROP") {
                customPropertyRules.remove(normalizedKey)
            }
        }
        persistCustomPropertyRules()
        sendDebugCustomProperties()
    }
    
    fun clearCustomPropertyOverrides() {
        if (!isDebugPanelEnabled()) return

        customPropertyRules.clear()
        customPropertyExtras.clear()
        persistCustomPropertyRules()
        persistCustomPropertyExtras()
        sendDebugCustomProperties()
    }

    internal fun isTestModeEnabled(): Boolean {
        val testModeValue = customProperties["test_mode"]
            ?.trim()
            ?.lowercase(Locale.US)
            ?: return false

        return testModeValue == "true" ||
            testModeValue == "1" ||
            testModeValue == "yes" ||
            testModeValue == "" ||
            testModeValue == ""
    }

    private fun propagateTestModeFlag() {
        val enabled = isTestModeEnabled()
        val providers = providerInstances
        for (provider in providers) {
            (provider as? TestModeConfigurable)?.updateTestMode(enabled)
        }
    }

    private fun isDebugPanelEnabled(): Boolean = debuggingStatusActive

    fun setDebuggingEnabled(enabled: Boolean) {
        if (debuggingStatusFromBackend == null) loadServerDebuggingStatus()
        if (!enabled && debuggingStatusFromBackend == true) {
            Log.w("OfferwallSDK", "Cannot disable debugging: server has debugging=true (server always wins)")
            return
        }
        debuggingStatusActive = enabled
        Log.i("OfferwallSDK", "Debugging ${if (enabled) "enabled" else "disabled"} by app")
        val context = applicationContext
        if (context != null && enabled && debugDataCollector == null) {
            initializeDebugPanel(context)
        }
        propagateDebugPanelEnabledState(isDebuggingEnabled())
        sendDebugEvent(
            "debugging_status_changed",
            "SDK",
            mapOf("enabled" to enabled, "source" to "app")
        )
    }

    internal fun setDebuggingEnabledFromBackend(enabled: Boolean) {
        debuggingStatusFromBackend = enabled
        applicationContext?.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("server_debugging_status", enabled)
            ?.apply()
        Log.i("OfferwallSDK", "Backend debugging status: $enabled (persisted to disk)")
        val debuggingEnabled = isDebuggingEnabled()
        val context = applicationContext
        if (context != null && debuggingEnabled && debugDataCollector == null) {
            initializeDebugPanel(context)
        }
        propagateDebugPanelEnabledState(debuggingEnabled)
        sendDebugEvent(
            "debugging_status_changed",
            "SDK",
            mapOf("enabled" to enabled, "source" to "backend", "final_state" to debuggingEnabled)
        )
    }

    private fun loadExperimentOverrides(context: Context) {
        if (!isDebugPanelEnabled()) return
        val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
        val overridesString = prefs.getString("experiment_overrides", null)
        val overrideIdsString = prefs.getString("experiment_override_ids", null)

        experimentOverrides = if (overridesString != null) {
            overridesString
                .split(",")
                .mapNotNull { entry ->
                    val parts = entry.split(":")
                    if (parts.size != 2) return@mapNotNull null
                    val key = parts[0]
                    val value = parts[1]
                    Pair(key, value)
                }
                .toMap()
        } else {
            emptyMap()
        }

        experimentOverrideIds = if (overrideIdsString != null) {
            overrideIdsString
                .split(",")
                .mapNotNull { entry ->
                    val parts = entry.split(":")
                    if (parts.size != 2) return@mapNotNull null
                    val key = parts[0]
                    val uuid = parts[1]
                    Pair(key, uuid)
                }
                .toMap()
        } else {
            emptyMap()
        }

        if (experimentOverrides.isNotEmpty()) {
            Log.d("OfferwallSDK", "Loaded ${experimentOverrides.size} experiment override(s) with ${experimentOverrideIds.size} stored ID(s)")
        }
        sendDebugExperimentOverrides()
    }

    private fun normalizeExperimentAssignment(index: Int, raw: Map<String, Any?>): ExperimentAssignment {
        val sanitizedPayload = sanitizedExperimentMap(raw)
        if (sanitizedPayload.isEmpty()) {
            throw IllegalArgumentException("Empty experiment payload")
        }
        val explicitName = extractExperimentString(
            sanitizedPayload,
            "name",
            "experiment_name",
            "experiment",
            "",
            "key",
            "slug"
        )?.takeIf { it.isNotBlank() }
        val resolvedName = explicitName ?: "Experiment ${index + 1}"
        val explicitGroup = extractExperimentString(
            sanitizedPayload,
            "group",
            "variant",
            "bucket",
            "",
            "cohort"
        )?.takeIf { it.isNotBlank() }
        val activeFlag = extractExperimentBoolean(
            sanitizedPayload,
            "is_active",
            "active",
            "enabled",
            "is_enabled",
            "isEnabled",
            "participating",
            "assigned"
        ) ?: true
        return ExperimentAssignment(
            resolvedName,
            explicitGroup,
            activeFlag,
            sanitizedPayload
        )
    }

    private fun sanitizedExperimentMap(source: Map<String, Any?>): Map<String, Any?> {
        if (source.isEmpty()) return emptyMap()
        val result = mutableMapOf<String, Any?>()
        source.forEach { (rawKey, value) ->
            val key = rawKey.trim()
            if (key.isNotEmpty()) {
                result[key] = value
            }
        }
        return result
    }

    private fun extractExperimentString(source: Map<String, Any?>, vararg keys: String): String? {
        for (key in keys) {
            val resolved = asExperimentString(source[key])
            if (!resolved.isNullOrBlank()) return resolved
        }
        nestedExperimentMaps(source).forEach { nested ->
            val nestedValue = extractExperimentString(nested, *keys)
            if (!nestedValue.isNullOrBlank()) return nestedValue
        }
        return null
    }

    private fun extractExperimentBoolean(source: Map<String, Any?>, vararg keys: String): Boolean? {
        for (key in keys) {
            val parsed = asExperimentBoolean(source[key])
            if (parsed != null) return parsed
        }
        nestedExperimentMaps(source).forEach { nested ->
            val nestedValue = extractExperimentBoolean(nested, *keys)
            if (nestedValue != null) return nestedValue
        }
        return null
    }

    private fun nestedExperimentMaps(source: Map<String, Any?>): List<Map<String, Any?>> {
        if (source.isEmpty()) return emptyList()
        val result = mutableListOf<Map<String, Any?>>()
        source.values.forEach { value ->
            when (value) {
                is Map<*, *> -> {
                    val map = toExperimentStringKeyMap(value)
                    if (map.isNotEmpty()) result.add(map)
                }
                is List<*> -> {
                    value.forEach { item ->
                        if (item is Map<*, *>) {
                            val map = toExperimentStringKeyMap(item)
                            if (map.isNotEmpty()) result.add(map)
                        }
                    }
                }
            }
        }
        return result
    }

    private fun toExperimentStringKeyMap(source: Map<*, *>): Map<String, Any?> {
        val mapped = mutableMapOf<String, Any?>()
        source.forEach { (key, value) ->
            val stringKey = key as? String ?: return@forEach
            val normalizedKey = stringKey.trim()
            if (normalizedKey.isNotEmpty()) {
                mapped[normalizedKey] = value
            }
        }
        return mapped
    }

    private fun asExperimentString(value: Any?): String? {
        return when (value) {
            null -> null
            is String -> value.trim().takeIf { it.isNotEmpty() }
            is Number -> {
                val number = value.toDouble()
                if (number % 1.0 == 0.0) {
                    number.toLong().toString()
                } else {
                    number.toString()
                }
            }
            is Boolean -> value.toString()
            is List<*> -> value.firstOrNull()?.let { asExperimentString(it) }
            else -> value.toString().takeIf { it.isNotBlank() }
        }
    }

    private fun asExperimentBoolean(value: Any?): Boolean? {
        return when (value) {
            null -> null
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> when (value.trim().lowercase()) {
                "0", "n", "no", "off", "inactive", "false", "disabled" -> false
                "si", "s\u00ed", "yes", "true", "y", "1", "on", "enabled", "active" -> true
                else -> null
            }
            is List<*> -> value.firstOrNull()?.let { asExperimentBoolean(it) }
            else -> null
        }
    }

}
