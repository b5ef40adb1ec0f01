package com.example.offerwallsdk

import android.content.Context
import android.os.Looper
import android.util.Log
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallBlock
import com.example.offerwallsdk.model.OfferwallConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object OfferwallSdk {

    private const val TAG = "OfferwallSDK"
    // Server-controlled debugging status
    @Volatile private var debuggingStatusFromBackend: Boolean? = null
    // Manual override that enables debugging regardless of the server status
    @Volatile private var debuggingStatusActive: Boolean = false

    @Volatile private var applicationContext: Context? = null

    // Provider plan and its per-provider state, kept aligned by index
    internal val providerPlan = mutableListOf<OfferwallConfig>()
    internal val providerInstances = mutableListOf<InternalOfferwallProvider?>()
    internal val providerInitialized = mutableListOf<Boolean>()
    internal val providerInitializing = mutableListOf<Boolean>()
    internal val providerHasContent = mutableListOf<Boolean>()
    internal val providerAvailabilityKnown = mutableListOf<Boolean>()
    internal var currentProviderIndex: Int = 0
    @Volatile private var currentProviderKey: String? = null
    @Volatile internal var currentLifecycleId: Int = 0
    @Volatile private var lifecycleIdFromAvailability: Boolean = false
    @Volatile private var lastKnownAvailability: Boolean = false
    @Volatile private var lastProviderAvailabilitySnapshot: ProviderAvailabilitySnapshot? = null
    private var lastSentProviderPlan: List<Map<String, Any?>>? = null
    @Volatile private var availabilityEmitJob: Job? = null
    @Volatile internal var availabilityBarrierDeadlineMs: Long = 0L

    /**
     * Load server debugging status from SharedPreferences.
     */
    private fun loadServerDebuggingStatus() {
        // The value is loaded once per process. Later changes to the stored preference are not
        // seen while this field is non-null.
        if (debuggingStatusFromBackend != null) return
        // Without a context the status stays null, so loading is retried on the next call and only
        // the local override applies.
        applicationContext?.let { context ->
            val prefs = context.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE)
            // Load from disk if available
            if (prefs.contains("server_debugging_status")) {
                debuggingStatusFromBackend = prefs.getBoolean("server_debugging_status", false)
                Log.d(TAG, "Loaded server debugging status from disk: ${debuggingStatusFromBackend}")
            } else {
                // If nothing on disk yet, default to false
                debuggingStatusFromBackend = false
                Log.d(TAG, "No server debugging status found in disk, defaulting to false")
            }
        }
        
    }
    
    /**
     * Returns true when debugging is active locally or enabled by the server status.
     */
    fun isDebuggingEnabled(): Boolean {
        // Asegurar carga inicial desde disco
        if (debuggingStatusFromBackend == null) {
            loadServerDebuggingStatus()
        }
        // The local override wins. A server status that is still null counts as off.
        return debuggingStatusActive || (debuggingStatusFromBackend == true)
    }
    

    private var hasAdvertisingId: Boolean? = null
    @Volatile private var advertisingId: String? = null

    internal val sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var listener: OfferwallListener? = null

    /**
     * Allows external layers to explicitly indicate if the host app collected an advertising ID.
     */
    fun setHasAdvertisingId(available: Boolean) {
        hasAdvertisingId = available
        Log.d(TAG, "Advertising ID availability set to $available")
        sendDebugIdentifiers()
    }

    /**
     * Clears any manually declared advertising ID availability flag.
     */
    fun clearHasAdvertisingId() {
        hasAdvertisingId = null
        Log.d(TAG, "Advertising ID availability cleared")
        sendDebugIdentifiers()
    }

    /**
     * A resolved ID is cached, so later calls skip the lookup. A failure or null result caches
     * nothing and is retried on the next call.
     */
    private fun ensureAdvertisingId(context: Context): String? {
        advertisingId?.let { return it }
        
        // Safety check: Don't call from main thread to prevent ANR
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            Log.w(TAG, "ensureAdvertisingId() called on main thread, skipping to avoid ANR")
            return null
        }
        
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val resolved = info.id?.takeIf { it.isNotBlank() }
            advertisingId = resolved
            // A null or blank ID from the service is recorded as "no advertising ID" rather than
            // as unknown.
            hasAdvertisingId = resolved != null
            Log.d(TAG, "Resolved Advertising ID: ${if (resolved != null) "[REDACTED]" else "null"}")
            sendDebugIdentifiers()
            resolved
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "Failed to resolve Advertising ID: ${ise.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve Advertising ID: ${e.message}")
            null
        }
    }

    /**
     * Optionally exposes the Advertising ID for publishers that already requested it.
     */
    fun getAdvertisingId(): String? {
        // If no advertising ID is set and we have a context, try to resolve it automatically
        // (skipped on the main thread)
        if (advertisingId == null && applicationContext != null) {
            // On the main thread this only returns the cached value, which may be null.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                val ctx = applicationContext!!
                ensureAdvertisingId(ctx)
            }
        }
        return advertisingId
    }
    
    /**
     * Sets the advertising ID to be used for conversions and other SDK operations.
     * This should be called after obtaining the advertising ID using AdvertisingIdClient.
     * 
     * @param aaid The Google Advertising ID (AAID) to use, or null to clear it
     */
    fun setAdvertisingId(aaid: String?) {
        // A blank value stores no ID but still sets the flag to true, because the flag tests only
        // for null.
        advertisingId = aaid?.takeIf { it.isNotBlank() }
        hasAdvertisingId = aaid != null
        Log.d(TAG, "Advertising ID value set: ${if (aaid != null) "[REDACTED]" else "null"}")
        sendDebugIdentifiers()
    }
    
    /**
     * Clears the currently set advertising ID.
     * After calling this, you may want to set it again with the actual value from AdvertisingIdClient.
     */
    fun clearAdvertisingId() {
        advertisingId = null
        // Clearing the value marks the ID as absent (false). clearHasAdvertisingId instead resets
        // the flag to unknown (null).
        hasAdvertisingId = false
        Log.d(TAG, "Advertising ID value cleared")
        sendDebugIdentifiers()
    }

    fun setProviderPlan(list: List<OfferwallConfig>) {
        providerPlan.clear()
        // Stable sort by priority, then provider name, so ties keep input order. For example,
        // (2,"b"), (1,"z"), (1,"a") becomes (1,"a"), (1,"z"), (2,"b").
        val normalized = list.sortedWith(compareBy<OfferwallConfig> { it.priority }.thenBy { it.provider })
        providerPlan.addAll(normalized)
        currentProviderIndex = 0
        providerInstances.clear()
        providerInitialized.clear()
        providerInitializing.clear()
        providerHasContent.clear()
        // Invalidate any previously cached availability snapshot
        lastProviderAvailabilitySnapshot = null
        lastSentProviderPlan = null
        providerAvailabilityKnown.clear()
        normalized.forEach { _ -> providerAvailabilityKnown.add(false) }
        // Reset emission conditions bound to previous plan to avoid stale state
        availabilityEmitJob?.cancel()
        availabilityBarrierDeadlineMs = 0L
        cancelAllAvailabilityRetries()
        // Adds one entry per config to each per-provider list, so index i in every list refers to
        // providerPlan[i]. Any code that adds or removes plan entries must keep these lists the
        // same length.
        normalized.forEach {
            providerInstances.add(null)
            providerInitialized.add(false)
            providerInitializing.add(false)
            providerHasContent.add(false)
        }
        // Resets the last reported value without notifying. The next check that finds content
        // reports true, even if true was already reported for the old plan.
        lastKnownAvailability = false
        // Enviar plan al debug cuando se establece programáticamente
        sendDebugProviderPlan()
    }

    /**
     * Returns a copy, so callers cannot change the plan.
     */
    fun getProviderPlan(): List<OfferwallConfig> = providerPlan.toList()
    fun getCurrentProviderIndex(): Int = currentProviderIndex
    
    @Volatile private var offerwallBlock: OfferwallBlock? = null
    
    @Volatile private var currentAdSpace: String? = null
    
    /**
     * Sets the OfferwallBlock configuration from the consolidated endpoint.
     * This replaces the individual provider configs and determines which providers
     * to use for each ad_space based on ad_space_overrides.
     */
    fun setOfferwallBlock(block: OfferwallBlock?) {
        offerwallBlock = block
        val defaultWaterfallCount = block?.defaultWaterfall?.size ?: 0
        val adSpaceOverridesKeys = block?.adSpaceOverrides?.keys?.joinToString() ?: "none"
        Log.d(TAG, "OfferwallBlock set: defaultWaterfall=$defaultWaterfallCount providers, " +
                "adSpaceOverrides=$adSpaceOverridesKeys")
        
        // Build a comprehensive provider plan that includes:
        // 1. default_waterfall providers
        // 2. All providers from ad_space_overrides (enabled ones)
        block?.let { offerwallBlock ->
            val mergedPlan = buildMergedProviderPlan(offerwallBlock)
            // A null block or an empty merged plan keeps the existing plan and its per-provider
            // state.
            if (mergedPlan.isNotEmpty()) {
                setProviderPlan(mergedPlan)
                Log.d(TAG, "Provider plan updated with ${mergedPlan.size} merged providers from OfferwallBlock")
            }
        }
    }
    
    /**
     * Builds a merged provider plan that includes all providers from default_waterfall
     * and all enabled providers from ad_space_overrides.
     * 
     * @param block The OfferwallBlock containing the configuration
     * @return A merged list of OfferwallConfig objects
     */
    private fun buildMergedProviderPlan(block: OfferwallBlock): List<OfferwallConfig> {
        val mergedSet = mutableSetOf<String>()
        val merged = mutableListOf<OfferwallConfig>()
        
        // First, add all default_waterfall providers
        block.defaultWaterfall.forEach { config ->
            val key = buildMergedProviderPlanConfigKey(config)
            // The first occurrence of a key wins, so a default_waterfall entry shadows any
            // override entry with the same provider and placement.
            if (!mergedSet.contains(key)) {
                mergedSet.add(key)
                merged.add(config)
            }
        }
        
        // Then, add all providers from ad_space_overrides (if enabled)
        block.adSpaceOverrides.forEach { (adSpace, override) ->
            if (override.enabled) {
                override.waterfall.forEach { config ->
                    val key = buildMergedProviderPlanConfigKey(config)
                    if (!mergedSet.contains(key)) {
                        mergedSet.add(key)
                        merged.add(config)
                        Log.d(TAG, "Added provider from ad_space '$adSpace': ${config.provider} (placement=${config.placement})")
                    }
                }
            }
        }
        
        // Sort by priority
        return merged.sortedWith(compareBy<OfferwallConfig> { it.priority }.thenBy { it.provider })
    }

    /**
     * Provider names are lowercased but placements are not. "Tapjoy|A" and "tapjoy|A" merge, while
     * "tapjoy|a" stays separate.
     */
    private fun buildMergedProviderPlanConfigKey(config: OfferwallConfig): String {
        val providerNorm = config.provider.lowercase(Locale.US)
        return "$providerNorm|${config.placement}"
    }
    
    /**
     * Gets the current OfferwallBlock configuration, if available.
     */
    fun getOfferwallBlock(): OfferwallBlock? = offerwallBlock
    
    /**
     * Resolves the appropriate waterfall configuration for a given ad_space.
     * 
     * Behavior:
     * - If adSpace is provided and there's an override for it, use that override's waterfall
     * - If adSpace matches a provider's name in default_waterfall, prioritize that provider
     * - Otherwise, fall back to default_waterfall
     * - If OfferwallBlock is not set, fall back to providerPlan (legacy behavior)
     * 
     * @param adSpace The ad_space key (e.g., "adpies", "HOME_ADG") or null
     * @return The list of OfferwallConfig objects to use for this request
     */
    fun resolveWaterfallForAdSpace(adSpace: String?): List<OfferwallConfig> {
        val block = offerwallBlock
        
        // Priority 1: Check if there's an override for this specific ad_space
        if (!adSpace.isNullOrBlank() && block != null) {
            val override = block.adSpaceOverrides[adSpace]
            // A disabled or empty override does not stop the lookup; it continues to the
            // provider-name match and then to default_waterfall.
            if (override != null && override.enabled && override.waterfall.isNotEmpty()) {
                Log.d(TAG, "Using ad_space override waterfall for '$adSpace': ${override.waterfall.size} providers")
            return override.waterfall
            }
            
            // Priority 2: Check if ad_space matches a provider name in default_waterfall
            val matchingProvider = block.defaultWaterfall.find { 
                normalizeId(it.provider) == normalizeId(adSpace)
            }
            if (matchingProvider != null) {
                Log.d(TAG, "AdSpace '$adSpace' matches provider '${matchingProvider.provider}', prioritizing it")
                // Reorder waterfall to put this provider first, but keep others as fallback
                val reordered = listOf(matchingProvider) + block.defaultWaterfall.filter { it != matchingProvider }
                return reordered
            }
        }
        
        // Priority 3: Fall back to default_waterfall
        if (block != null && block.defaultWaterfall.isNotEmpty()) {
            Log.d(TAG, "Using default_waterfall: ${block.defaultWaterfall.size} providers")
            return block.defaultWaterfall
        }
        
        // Last resort: use legacy providerPlan
        Log.d(TAG, "Falling back to legacy providerPlan: ${providerPlan.size} providers")
        // Returns a copy, so callers cannot change the live plan.
        return providerPlan.toList()
    }
    
    /**
     * Gets the current ad_space being used for the current waterfall.
     */
    fun getCurrentAdSpace(): String? = currentAdSpace
    
    /**
     * Sets the current ad_space for tracking purposes.
     * This should be called when starting a new waterfall execution.
     */
    fun setCurrentAdSpace(adSpace: String?) {
        currentAdSpace = adSpace
    }
    /**
     * These return copies that do not track later state changes.
     */
    fun getProviderInitializedStates(): List<Boolean> = providerInitialized.toList()
    fun getProviderInitializingStates(): List<Boolean> = providerInitializing.toList()
    fun getProviderContentStates(): List<Boolean> = providerHasContent.toList()

    /**
     * Returns null when the index is outside the plan, including when the plan is empty.
     */
    fun getActiveProviderName(): String? = providerPlan.getOrNull(currentProviderIndex)?.provider

    /**
     * Lista de proveedores con contenido disponible, alineada al orden de `providerPlan`.
     */
    fun getAvailableProviders(): List<String> {
        // getOrNull treats an index past the end of providerHasContent as having no content.
        val list = providerPlan
            .mapIndexedNotNull { index, config ->
                if (providerHasContent.getOrNull(index) == true) config.provider else null
            }
        Log.i(TAG, "getAvailableProviders() -> ${list.joinToString(prefix = "[", postfix = "]")} (planSize=${providerPlan.size}, hasContent=${providerHasContent.joinToString(prefix = "[", postfix = "]")})")
        return list
    }

    /**
     * Runs a basic connectivity diagnostic against the SDK backend and the known offerwall
     * provider hosts. The optional callback receives the resulting summary.
     */
    fun runNetworkDiagnostics(context: Context, callback: ((NetworkDiagnosticsSummary) -> Unit)? = null) {
        // A set, so hosts shared by several providers are probed once. The fixed hosts are
        // included even when the plan is empty.
        val hosts = mutableSetOf<String>()
        hosts += "sdk-backend.example"
        // Include known provider endpoints
        providerPlan.forEach { cfg ->
            cfg.tapjoy?.let { t ->
                addIfNotBlank(hosts, t.serviceUrl)
                addIfNotBlank(hosts, t.placementServiceUrl)
                addIfNotBlank(hosts, t.redirectDomain)
                t.fallbackServiceUrls.forEach { addIfNotBlank(hosts, it) }
            }
            cfg.ayet?.let {
                hosts += "api.ayetstudios.com"
                hosts += "www.ayetstudios.com"
            }
            cfg.xsolla?.let { x ->
                addIfNotBlank(hosts, x.baseUrl)
            }
            cfg.norroVia?.let {
                hosts += "api.norrovia.io"
            }
        }
        // Extra hosts commonly touched at runtime
        hosts += "sdk-api.tapjoy.com"
        hosts += "connect.tapjoy.com"
        hosts += "api.tapjoy.com"
        hosts += "quests.xsolla.com"

        val targets = hosts.toSet()
        Log.i(TAG, "Running network diagnostics for hosts: $targets")
        // The probes run on the IO dispatcher, so this call returns before any result is
        // available.
        sdkScope.launch {
            runNetworkDiagnosticsRequests(context, targets, callback)
        }
    }

    private fun addIfNotBlank(target: MutableSet<String>, maybeUrl: String?) {
        val candidate = maybeUrl?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching {
                val normalized = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://$raw"
                URI(normalized).host ?: raw
            }.getOrElse { raw }
        }
        if (!candidate.isNullOrBlank()) target += candidate
    }

    internal fun refreshAvailableProviders() {
        val currentAvailable = getAvailableProviders()
        val currentInitialized = providerPlan.mapIndexedNotNull { index, cfg ->
            if (providerInitialized.getOrNull(index) == true) cfg.provider else null
        }
        // Notifica cambios de disponibilidad si corresponde
        notifyAvailabilityChangedIfNeeded()
        // Safe provider name retrieval with bounds check
        val currentProvider = providerPlan.getOrNull(currentProviderIndex)?.provider
            ?: currentProviderKey
            ?: "system"
            
        normalizeProviderKey(currentProvider)
        val currentLifecycleId = currentLifecycleId
        val currentSnapshot = ProviderAvailabilitySnapshot(
            currentAvailable,
            currentInitialized,
            currentProviderIndex,
            currentLifecycleId
        )

        // With no content anywhere, the snapshot is still recorded. With content but an
        // uninitialized current provider, the previous snapshot is kept.
        if (currentAvailable.isEmpty()) {
            lastProviderAvailabilitySnapshot = currentSnapshot
            lifecycleIdFromAvailability = false
            return
        }

        val providerReady = providerInitialized.getOrNull(currentProviderIndex) == true
        if (!providerReady) {
            lifecycleIdFromAvailability = false
            return
        }

        lastProviderAvailabilitySnapshot = currentSnapshot
    }

    private fun computeAnyProviderAvailable(): Boolean {
        return providerHasContent.any { it }
    }

    private fun notifyAvailabilityChangedIfNeeded() {
        val available = computeAnyProviderAvailable()
        // Only transitions are reported, so repeated calls with the same result post nothing.
        if (available != lastKnownAvailability) {
            lastKnownAvailability = available
            // Notify on main thread for consistent host UI interactions
            postToMain {
                listener?.onAvailabilityChanged(available)
            }
        }
    }

    /**
     * Indica si existe alguna oferta disponible entre los proveedores.
     */
    fun hasAvailableOfferwall(): Boolean = computeAnyProviderAvailable()

}
