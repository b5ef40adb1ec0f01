package com.example.offerwallsdk

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig
import java.lang.ref.WeakReference
import java.util.Locale

object OfferwallSdk {
    private const val TAG = "OfferwallSDK"

    internal var listener: OfferwallListener? = null

    internal var currentProviderIndex: Int = 0

    @Volatile
    internal var currentLifecycleId: Int = 0

    @Volatile
    private var currentProviderKey: String? = null

    @Volatile
    private var currentAdSpace: String? = null

    @Volatile
    internal var pendingShowLifecycleId: Int = 0

    @Volatile
    private var lifecycleIdFromAvailability: Boolean = false

    /**
     * Returns the first waterfall entry, in waterfall order, whose plan slot is both initialized
     * and has content. A candidate matches a plan slot only when the normalized provider ids and
     * the exact placement agree. Returns (null, -1) when nothing qualifies, including for an empty
     * waterfall.
     */
    private fun findFirstAvailableProviderFromWaterfall(waterfall: List<OfferwallConfig>): Pair<OfferwallConfig?, Int> {
        for (candidate in waterfall) {
            val idx = providerPlan.indexOfFirst { 
                normalizeId(it.provider) == normalizeId(candidate.provider) && it.placement == candidate.placement
            }
            if (idx >= 0) {
                // getOrNull treats a slot missing from a shorter status list as false, so a
                // mismatched list length skips the provider instead of throwing.
                val isInitialized = providerInitialized.getOrNull(idx) == true
                val hasContent = providerHasContent.getOrNull(idx) == true
                if (isInitialized && hasContent) {
                    Log.d(TAG, "Found available provider from waterfall: ${candidate.provider} at index $idx")
                    return candidate to idx
                }
            }
        }
        Log.w(TAG, "No available provider found in waterfall of ${waterfall.size} providers")
        return null to -1
    }

    /**
     * These four lists are parallel: index i in each one describes the same provider, so they must
     * be added to and removed from together.
     */
    internal val providerPlan = mutableListOf<OfferwallConfig>()
    internal val providerInstances = mutableListOf<InternalOfferwallProvider>()
    internal val providerInitialized = mutableListOf<Boolean>()
    internal val providerHasContent = mutableListOf<Boolean>()
    private val customProperties = mutableMapOf<String, String>()
    private val customPropertyRules = mutableMapOf<String, CustomRule>()
    private val customPropertyExtras = mutableMapOf<String, String>()
    @Volatile
    private var debugDataCollector: Any? = null
    @Volatile
    private var lastDebugActivityRef: WeakReference<Activity>? = null

    /**
     * Matches on provider id only, ignoring placement, and takes the first plan entry for that
     * provider. Each check below reports through the listener and returns without showing.
     */
    private fun showWithProviderOverride(activity: Activity, providerIdOverride: String, adSpace: String?) {
        val targetIndex = providerPlan.indexOfFirst { normalizeId(it.provider) == normalizeId(providerIdOverride) }
        if (targetIndex < 0) {
            listener?.onShowFailed("Proveedor no encontrado en el plan: $providerIdOverride")
            return
        }
        val instance = providerInstances.getOrNull(targetIndex)
        val isReady = providerInitialized.getOrNull(targetIndex) == true
        val hasContent = providerHasContent.getOrNull(targetIndex) == true
        if (instance == null || !isReady) {
            listener?.onShowFailed("Proveedor no inicializado: ${providerPlan[targetIndex].provider}")
            return
        }
        if (!hasContent) {
            listener?.onShowFailed("Proveedor sin contenido disponible: ${providerPlan[targetIndex].provider}")
            return
        }
        val canonicalKey = normalizeProviderKey(providerPlan[targetIndex].provider) ?: providerPlan[targetIndex].provider
        // A show needs a lifecycle started by an availability update. Without one the request
        // fails even when content is ready.
        val hasActiveLifecycle = lifecycleIdFromAvailability
        if (!hasActiveLifecycle) {
            listener?.onShowFailed("No hay un ciclo de vida activo para mostrar")
            return
        }
        if (currentProviderKey != canonicalKey) {
            currentProviderKey = canonicalKey
        }
        // Ties this show to the lifecycle that was current when it was requested, even if
        // currentLifecycleId moves on before the provider reports back.
        pendingShowLifecycleId = currentLifecycleId
        currentAdSpace = adSpace
        val renderPayload = buildMap<String, Any> {
            put("lifecycle_id", currentLifecycleId)
            put("override", true)
            if (!adSpace.isNullOrBlank()) put("ad_space", adSpace)
        }
        emitEvent("show_request", canonicalKey, lifecycleId = currentLifecycleId, adSpace = adSpace)
        sendDebugEvent("show_request", canonicalKey, renderPayload)
        instance.show(activity)
    }


    /**
     * The instance is closed at once, but its content is re-checked on the main thread.
     * currentProviderIndex is read again when the posted block runs, not when close is called.
     */
    fun close() {
        val instance = providerInstances.getOrNull(currentProviderIndex)
        instance?.close()
        if (!providerPlan.isEmpty()) {
            postToMain {
                val hasContent = instance?.hasAvailableContent() == true
                updateProviderAvailability(currentProviderIndex, hasContent)
                if (hasContent) {
                    refreshAvailableProviders()
                }
            }
        }
    }

    fun onResume(activity: Activity) {
        providerInstances.getOrNull(currentProviderIndex)?.onResume(activity)
        registerDebugTrigger(activity)
    }

    fun onPause(activity: Activity) {
        providerInstances.getOrNull(currentProviderIndex)?.onPause(activity)
        unregisterDebugTrigger(activity)
    }

    /**
     * The activity is remembered before the enabled check so that enabling the panel later can
     * attach the gesture to it.
     */
    fun registerDebugTrigger(activity: Activity) {
        lastDebugActivityRef = WeakReference(activity)

        // Only register gesture if debug panel is enabled
        if (!isDebugPanelEnabled()) {
            Log.d(TAG, "Debug panel not enabled, skipping trigger registration")
            // Removes a gesture that may still be attached from when the panel was enabled.
            unregisterDebugTrigger(activity)
            return
        }

        invokeDebugPanel { instance, clazz ->
            val method = clazz.getMethod("registerGesture", Activity::class.java)
            method.invoke(instance, activity)
            Log.d(TAG, "Debug trigger registered for ${activity.javaClass.simpleName}")
        }
    }

    fun unregisterDebugTrigger(activity: Activity) {
        // Clears the reference only for the same activity, so pausing an older activity does not
        // drop the one that resumed after it.
        if (lastDebugActivityRef?.get() === activity) {
            lastDebugActivityRef = null
        }
        invokeDebugPanel { instance, clazz ->
            val method = clazz.getMethod("unregisterGesture", Activity::class.java)
            method.invoke(instance, activity)
        }
    }

    fun showDebugPanel(activity: Activity) {
        lastDebugActivityRef = WeakReference(activity)
        
        if (!isDebugPanelEnabled()) {
            Log.i(TAG, "Debug panel disabled, ignoring show request")
            return
        }
        
        initializeDebugPanel(activity.applicationContext)
        invokeDebugPanel { instance, clazz ->
            runCatching {
                val method = clazz.getMethod("show", Activity::class.java)
                method.invoke(instance, activity)
            }.onSuccess {
                Log.i(TAG, "Debug panel requested for ${activity.javaClass.simpleName}")
            }.onFailure { error ->
                Log.w(TAG, "Failed to display debug panel", error)
            }
        }
    }

    /**
     * A missing debug class is logged at debug level only. A null INSTANCE skips the block, and
     * exceptions thrown inside the block are caught and logged here too.
     */
    private fun invokeDebugPanel(block: (Any, Class<*>) -> Unit) {
        try {
            val clazz = Class.forName("com.example.offerwall.debug.DebugPanel")
            val field = clazz.getDeclaredField("INSTANCE")
            val instance = field.get(null) ?: return
            block(instance, clazz)
        } catch (e: ClassNotFoundException) {
            Log.d(TAG, "Debug panel module not found")
        } catch (e: Exception) {
            Log.w(TAG, "Debug panel reflection error", e)
        }
    }

    private fun propagateDebugPanelEnabledState(enabled: Boolean) {
        invokeDebugPanel { instance, clazz ->
            // Update the internal enabled state in DebugPanel
            runCatching {
                val setEnabledMethod = clazz.getMethod("setEnabled", Boolean::class.javaPrimitiveType)
                setEnabledMethod.invoke(instance, enabled)
            }.onFailure { error ->
                Log.w(TAG, "Failed to propagate debug panel enabled state", error)
            }
            
            // Update gesture detection
            val activity = lastDebugActivityRef?.get()
            if (activity != null) {
                runCatching {
                    val methodName = if (enabled) "registerGesture" else "unregisterGesture"
                    val method = clazz.getMethod(methodName, Activity::class.java)
                    method.invoke(instance, activity)
                }.onFailure { error ->
                    Log.w(TAG, "Failed to update debug trigger for ${activity.javaClass.simpleName}", error)
                }
            }
        }
    }

    /**
     * When the panel is disabled, the raw properties pass through unchanged. Otherwise DROP
     * removes a key, OVERRIDE uses the rule value (or the original if that is null), and any other
     * mode keeps the value. Extras are added last and win on clashes. Example: raw {a=1, b=2},
     * a=DROP, b=OVERRIDE 5, extras {c=3} gives {b=5, c=3}.
     */
    private fun getCustomPropertiesSnapshot(): Map<String, String> {
        val raw = customProperties.toMap()
        if (!isDebugPanelEnabled()) return raw

        loadCustomPropertyRulesIfNeeded()
        val adjusted = mutableMapOf<String, String>()
        for ((key, value) in raw) {
            val rule = customPropertyRules[key]
            if (rule == null) {
                adjusted[key] = value
                continue
            }
            when (rule.mode) {
                "DROP" -> continue
                "OVERRIDE" -> adjusted[key] = rule.value ?: value
                "KEEP" -> adjusted[key] = value
                else -> adjusted[key] = value
            }
        }
        adjusted.putAll(customPropertyExtras)
        return adjusted
    }

    private fun sanitizeCustomPropertyKey(key: String): String? {
        val trimmed = key.trim()
        return trimmed.ifEmpty { null }
    }

    /**
     * Strings are trimmed and become null when empty. Numbers and booleans are never trimmed.
     * Other objects keep their untrimmed text unless it is blank.
     */
    private fun sanitizeCustomPropertyValue(value: Any?): String? {
        if (value == null) return null
        return when (value) {
            is String -> value.trim().ifEmpty { null }
            is Boolean, is Number -> value.toString()
            is CharSequence -> value.toString().trim().ifEmpty { null }
            else -> value.toString().ifBlank { null }
        }
    }

    /**
     * Fallback order is network ISO, then SIM ISO, then configuration locale, then default locale.
     * A failing or too-short source falls through to the next one.
     */
    private fun resolveDeviceCountry(context: Context): String? {
        val appContext = context.applicationContext
        return try {
            val telephony = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val network = sanitizeIsoCountryCode(telephony?.networkCountryIso)
            if (network != null) {
                network
            } else {
                sanitizeIsoCountryCode(telephony?.simCountryIso)
            }
        } catch (_: Throwable) {
            null
        } ?: run {
            try {
                val localeFromConfig = appContext.resources.configuration.locales[0]?.country
                sanitizeIsoCountryCode(localeFromConfig)
            } catch (_: Throwable) {
                null
            }
        } ?: sanitizeIsoCountryCode(Locale.getDefault().country)
    }

    /**
     * Keeps the first two characters in upper case. " us " gives "US", "usa" gives "US", and "u"
     * gives null. Locale.US avoids locale-specific case rules.
     */
    private fun sanitizeIsoCountryCode(raw: String?): String? {
        val clean = raw?.trim() ?: return null
        if (clean.length < 2) return null
        return clean.substring(0, 2).uppercase(Locale.US)
    }

    private fun resolveAppVersion(context: Context): String? {
        return runCatching {
            val packageManager = context.packageManager
            // API 33 added the PackageInfoFlags overload. Older devices use the deprecated int
            // form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, 0)
            }
            // A blank version name, or any lookup failure, yields null.
            packageInfo.versionName?.takeIf { version -> version.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Returns a debug bridge when the debug panel is enabled, otherwise null.
     */
    fun getDebugBridge(): DebugBridge? {
        return if (isDebugPanelEnabled()) {
            DebugBridgeImpl()
        } else {
            null
        }
    }

    private fun initializeDebugPanel(context: Context) {
        // Only initialize debug panel if enabled
        if (!isDebugPanelEnabled()) {
            Log.d(TAG, "Debug panel not enabled (debugging_status=false, debug_build=false)")
            return
        }
        
        // A non-null collector marks completed setup. It is assigned only after initialize
        // succeeds, so a failed attempt can be retried.
        if (debugDataCollector != null) {
            Log.d(TAG, "Debug panel already initialized")
            return
        }
        try {
            val clazz = Class.forName("com.example.offerwall.debug.DebugPanel")
            val collectorClass = Class.forName("com.example.offerwall.debug.DebugDataCollector")
            val collector = collectorClass.getDeclaredConstructor().newInstance()
            val attachMethod = collectorClass.getMethod("attachContext", Context::class.java)
            attachMethod.invoke(collector, context.applicationContext)
            val instanceField = clazz.getDeclaredField("INSTANCE")
            val instance = instanceField.get(null)
            val initialize = clazz.getMethod("initialize", collectorClass)
            initialize.invoke(instance, collector)
            debugDataCollector = collector
            
            // These run after the collector is stored because each send returns early while
            // debugDataCollector is null.
            sendDebugIdentifiers()
            loadCustomPropertyRulesIfNeeded()
            sendDebugCustomProperties()
            sendDebugExperimentOverrides()
            Log.d(TAG, "Debug panel initialized successfully")
        } catch (e: ClassNotFoundException) {
            Log.d(TAG, "Debug panel module not found (expected in release builds)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to initialize debug panel", e)
        }
    }

    /**
     * Does nothing until the panel is enabled and initialized. Every event is recorded at INFO
     * level.
     */
    internal fun sendDebugEvent(type: String, provider: String? = "SDK", payload: Map<String, Any?> = emptyMap()) {
        // Only record events if debug panel is enabled
        if (!isDebugPanelEnabled()) return
        
        val collector = debugDataCollector ?: return
        try {
            val recordEvent = collector.javaClass.getMethod(
                "recordEvent",
                String::class.java,
                String::class.java,
                Map::class.java,
                Class.forName("com.example.offerwall.debug.DebugEvent\$EventLevel")
            )
            recordEvent.invoke(
                collector,
                type,
                provider,
                payload,
                Class.forName("com.example.offerwall.debug.DebugEvent\$EventLevel").getField("INFO").get(null)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send debug event", e)
        }
    }

    private fun sendDebugConfigRequest(json: String) {
        // Only record config request if debug panel is enabled
        if (!isDebugPanelEnabled()) return
        
        val collector = debugDataCollector ?: return
        try {
            val method = collector.javaClass.getMethod("recordConfigRequest", String::class.java)
            method.invoke(collector, json)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send debug config request", e)
        }
    }
}
