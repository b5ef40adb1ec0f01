package com.example.offerwallsdk

import android.content.Context
import android.util.Log
import com.example.offerwall.core.LegacyProviderAdapter
import com.example.offerwall.core.ProviderRegistry
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

object OfferwallSdk {

    /**
     * SupervisorJob keeps one failed child from cancelling the other launched jobs.
     */
    private val sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var currentProviderKey: String? = null
    @Volatile private var currentPlacement: String? = null
    private var initialized: Boolean = false
    private var listener: OfferwallListener? = null
    @Volatile private var lastProviderAvailabilitySnapshot: ProviderAvailabilitySnapshot? = null

    /**
     * These lists are parallel and indexed by position in providerPlan.
     */
    private var currentProviderIndex: Int = 0
    private val providerPlan: MutableList<OfferwallConfig> = mutableListOf()
    private val providerInitialized: MutableList<Boolean> = mutableListOf()
    private val providerHasContent: MutableList<Boolean> = mutableListOf()
    private val providerAvailabilityKnown: MutableList<Boolean> = mutableListOf()
    @Volatile private var isInitializingProviders: Boolean = false
    @Volatile private var lifecycleIdFromAvailability: Boolean = false

    /**
     * Trimmed, lowercase id without dashes.
     */
    private fun normalizeId(id: String): String {
        // Locale.ROOT keeps lowercasing independent of the device locale. For example, " AB-cd "
        // becomes "abcd".
        return id.trim().lowercase(Locale.ROOT).replace("-", "")
    }

    /**
     * Normalize provider name to canonical key to avoid mismatches like
     * "digital-turbine-provider" vs "DIGITAL_TURBINE".
     */
    private fun normalizeProviderKey(raw: String?): String? {
        if (raw == null) return null
        // "Provider" is removed anywhere in the string, ignoring case, before separators become
        // underscores. A name outside the list keeps its leftover underscores, so "foo-provider"
        // falls back to "FOO_".
        val cleaned = raw
            .trim()
            .replace("Provider", "", ignoreCase = true)
            .replace('-', '_')
            .replace(' ', '_')
            .replace('.', '_')
            .uppercase(Locale.US)
        // Input made only of separators or the word "Provider" yields null. For example,
        // "-Provider-" becomes "__", which trims to empty.
        if (cleaned.trim('_').isEmpty()) return null
        return when {
            // Substring checks run in this order and catch variants. "digital-turbine-provider"
            // cleans to "DIGITAL_TURBINE_" and maps to "DIGITAL_TURBINE". "my chips" maps to
            // "NORROVIA".
            cleaned.contains("DIGITAL") && cleaned.contains("TURBINE") -> "DIGITAL_TURBINE"
            cleaned.contains("TAPJOY") -> "TAPJOY"
            cleaned.contains("AYET") -> "AYET"
            cleaned.contains("PLAYTIME") -> "PLAYTIME"
            cleaned.contains("XSOLLA") -> "XSOLLA"
            cleaned.contains("NORROVIA") || (cleaned.contains("MY") && cleaned.contains("CHIPS")) -> "NORROVIA"
            else -> cleaned // fallback canonical
        }
    }

    /**
     * Convert canonical provider key to telemetry-friendly kebab-case name
     * Examples:
     * - TAPJOY -> tapjoy
     * - XSOLLA -> xsolla
     * - DIGITAL_TURBINE -> digital-turbine
     */
    private fun normalizeTelemetryProviderName(raw: String?): String {
        // A null or separator-only name is reported as "system".
        val canonical = normalizeProviderKey(raw) ?: return "system"
        // Keys not listed here, such as "FOO_BAR", become kebab-case "foo-bar".
        return when (canonical) {
            "TAPJOY" -> "tapjoy"
            "XSOLLA" -> "xsolla"
            "DIGITAL_TURBINE" -> "digital-turbine"
            "AYET" -> "ayet"
            "NORROVIA" -> "norrovia"
            else -> canonical.lowercase(Locale.US).replace('_', '-')
        }
    }

    /**
     * Updates the content availability of the provider at [index] and refreshes
     * the available providers when needed.
     */
    fun updateProviderAvailability(index: Int, available: Boolean) {
        if (providerPlan.isEmpty()) return
        // An out-of-range index is ignored without any callback.
        if (index !in providerHasContent.indices) return
        val previousAvailability = providerHasContent[index]
        val providerName = providerPlan.getOrNull(index)?.provider ?: "unknown"
        Log.d("OfferwallSDK", "updateProviderAvailability: provider=$providerName, index=$index, previous=${previousAvailability}, new=${available}, isCurrentProvider=${index == currentProviderIndex}")
        providerHasContent[index] = available
        // providerAvailabilityKnown may be shorter than providerHasContent, so it is marked only
        // when that slot exists.
        if (providerAvailabilityKnown.size > index) {
            providerAvailabilityKnown[index] = true
        }
        
        // Refresh when availability actually changed
        if (previousAvailability != available) {
            Log.d("OfferwallSDK", "Availability changed for $providerName: $previousAvailability → $available, calling refreshAvailableProviders()")
            sendDebugProviderPlan()
            refreshAvailableProviders()
        } else {
            // If no change and no snapshot yet, still refresh
            if (lastProviderAvailabilitySnapshot == null) {
                Log.d("OfferwallSDK", "No snapshot exists, calling refreshAvailableProviders() for $providerName")
                sendDebugProviderPlan()
                refreshAvailableProviders()
            } else {
                Log.d("OfferwallSDK", "No change in availability for $providerName, skipping refresh")
                // The availability is unchanged and a snapshot exists, so only a notification is
                // attempted, without a refresh.
                notifyAvailabilityChangedIfNeeded()
            }
        }
    }

    /**
     * Internal: switch to provider at [index] emitting events and starting initialization if needed.
     */
    private fun switchToProvider(index: Int, reason: String, context: android.content.Context, l: OfferwallListener? = null) {
        // An invalid index is reported to the local listener only; the global listener is not
        // called.
        if (index !in providerPlan.indices) {
            l?.onInitializationFailed("Invalid provider index: $index")
            return
        }
        // The previous index is captured before currentProviderIndex is overwritten, so the event
        // carries both ends of the switch.
        val previousIndex = currentProviderIndex
        val previousProvider = providerPlan.getOrNull(previousIndex)?.provider ?: "unknown"
        currentProviderIndex = index
        val provider = providerPlan[index]
        // Emit provider_failover event
        emitEvent(
            "provider_failover",
            provider.provider,
            mapOf(
                "reason" to reason,
                "from_provider" to previousProvider,
                "from_index" to previousIndex,
                "to_provider" to provider.provider,
                "to_index" to currentProviderIndex
            )
        )
        // Initialize provider if not already initialized
        if (!providerInitialized[currentProviderIndex]) {
            // Forwards the result to the local listener and then the global one. The global one is
            // skipped when it is the same object, so it is never called twice.
            val single = object : OfferwallListener {
                override fun onInitialized() {
                    l?.onInitialized()
                    listener?.let { global -> if (global !== l) global.onInitialized() }
                }
                override fun onInitializationFailed(error: String) {
                    l?.onInitializationFailed(error)
                    listener?.let { global -> if (global !== l) global.onInitializationFailed(error) }
                }
            }
            initSingleProviderAtAsync(context, currentProviderIndex, provider, single)
        } else {
            // Update top-level properties to reflect switched provider's state
            val canonical = normalizeProviderKey(provider.provider) ?: provider.provider.trim().replace('-', '_').uppercase(Locale.US)
            currentProviderKey = canonical
            currentPlacement = provider.placement
            // This branch runs only when the provider is already initialized, so this always sets
            // true.
            initialized = providerInitialized[currentProviderIndex]

            notifyAvailabilityChangedIfNeeded()
            refreshAvailableProviders()

            // Notify the local listener (if distinct from the global one) and the global listener
            val global = listener
            // The local listener is called first, then the global one. When the local listener is
            // null or the same object, only the global one is called, once.
            if (l !== global && l != null) {
                l.onInitialized()
                global?.onInitialized()
            } else {
                global?.onInitialized()
            }
        }
    }

    /**
     * Delegates with no local listener, so results reach only the global listener.
     */
    fun failoverToNext(context: Context) {
        failoverToNext(context, null)
    }

    /**
     * Manually failover to the next provider in the plan.
     * Emits `provider_failover` with reason "manual".
     */
    @Deprecated(
        message = "Local listener is deprecated. Use setListener(...) once and rely on the global listener callbacks.",
        replaceWith = ReplaceWith("failoverToNext(context)")
    )
    fun failoverToNext(context: android.content.Context, l: OfferwallListener? = null) {
        if (providerPlan.isEmpty()) {
            val global = listener
            if (l !== global && l != null) {
                l.onInitializationFailed("No hay un plan de proveedores configurado")
                global?.onInitializationFailed("No hay un plan de proveedores configurado")
            } else {
                global?.onInitializationFailed("No hay un plan de proveedores configurado")
            }
            return
        }
        // Failover only moves forward and never wraps. At the last index it reports failure and
        // stays put.
        if (currentProviderIndex + 1 >= providerPlan.size) {
            // No more providers to failover to
            val global = listener
            if (l !== global && l != null) {
                l.onInitializationFailed("No hay más proveedores para intentar")
                global?.onInitializationFailed("No hay más proveedores para intentar")
            } else {
                global?.onInitializationFailed("No hay más proveedores para intentar")
            }
            return
        }
        switchToProvider(currentProviderIndex + 1, reason = "manual", context = context, l = l)
    }

    fun initAllFromPlan(context: Context) {
        initAllFromPlan(context, null)
    }

    @Deprecated(
        message = "Local listener is deprecated. Use setListener(...) once and rely on the global listener callbacks.",
        replaceWith = ReplaceWith("initAllFromPlan(context)")
    )
    fun initAllFromPlan(context: android.content.Context, l: OfferwallListener? = null) {
        if (providerPlan.isEmpty()) {
            // The empty-plan failure is posted to the main thread. The same case in failoverToNext
            // calls back on the caller's thread.
            postToMain {
                val global = listener
                if (l !== global && l != null) {
                    l.onInitializationFailed("Plan de proveedores vacío")
                    global?.onInitializationFailed("Plan de proveedores vacío")
                } else {
                    global?.onInitializationFailed("Plan de proveedores vacío")
                }
            }
            return
        }
        // Set before any provider starts, and cleared 2000 ms after all have reported.
        isInitializingProviders = true
        val allStartTime = System.currentTimeMillis()
        val allResults = mutableListOf<ProviderInitializationResult>()
        // Shared mutable counter for the nested function and every per-provider listener. Despite
        // its name, it counts providers that have reported, starting from 0.
        val pendingProviders = Ref.IntRef().apply { element = 0 }

        fun checkInitializationComplete(
            pendingProviders: Ref.IntRef,
            startTime: Long,
            results: MutableList<ProviderInitializationResult>,
            finalListener: OfferwallListener?
        ) {
            // Each success or failure report adds one. The summary runs only when the count equals
            // the plan size at that moment, so with three providers it fires on the third report,
            // whatever order they arrive in.
            pendingProviders.element++

            if (pendingProviders.element == providerPlan.size) {
                val totalDuration = System.currentTimeMillis() - startTime
                // Log a concise summary of all providers for diagnostics
                val summary = results.joinToString { "${it.provider}=${it.status}" }
                android.util.Log.i("OfferwallSDK", "initAllFromPlan: all providers reported. results=[$summary], totalDuration=${totalDuration}ms")
                // Emit providers_initialization_complete event
                emitProvidersInitializationComplete(results, totalDuration)

                // A single success is enough for onInitialized, even when the other providers
                // failed.
                val successCount = results.count { it.status == "success" }

                // ALWAYS notify the callback, even if all providers failed
                if (successCount > 0) {
                    android.util.Log.i("OfferwallSDK", "initAllFromPlan: successCount=$successCount, dispatching onInitialized to listener")
                    
                    postToMain { 
                        val global = listener
                        if (finalListener !== global && finalListener != null) {
                            finalListener.onInitialized()
                            global?.onInitialized()
                        } else {
                            global?.onInitialized()
                        }
                    }
                } else {
                    android.util.Log.i("OfferwallSDK", "initAllFromPlan: successCount=0, dispatching onInitializationFailed to listener")
                    
                    postToMain { 
                        val global = listener
                        if (finalListener !== global && finalListener != null) {
                            finalListener.onInitializationFailed("Todos los proveedores fallaron")
                            global?.onInitializationFailed("Todos los proveedores fallaron")
                        } else {
                            global?.onInitializationFailed("Todos los proveedores fallaron")
                        }
                    }
                }

                Log.i("OfferwallSDK", "Providers init completed: $successCount/${results.size} success in ${totalDuration}ms")
                // isInitializingProviders stays true for 2000 ms after the last report. A
                // lifecycle then starts only if at least one provider succeeded.
                sdkScope.launch {
                    delay(2000L)
                    isInitializingProviders = false
                    // Start a new lifecycle only if at least one provider succeeded
                    if (successCount > 0) {
                        startNewLifecycle()
                    } else {
                        Log.d("OfferwallSDK", "Skipping lifecycle start: all providers failed initialization")
                        lifecycleIdFromAvailability = false
                    }
                }
            }
        }

        // Every provider is started at once rather than one after another. allResults fills in
        // completion order, not plan order.
        providerPlan.forEachIndexed { idx, p ->
            val providerStartTime = System.currentTimeMillis()
            val single = object : OfferwallListener {
                override fun onInitialized() {
                    val duration = System.currentTimeMillis() - providerStartTime
                    android.util.Log.d("OfferwallSDK", "initAllFromPlan[$idx]: success, duration=${duration}ms")
                    allResults.add(ProviderInitializationResult(
                        provider = p.provider,
                        status = "success",
                        attempts = 1,
                        durationMs = duration
                    ))

                    checkInitializationComplete(pendingProviders, allStartTime, allResults, l)
                }
                override fun onInitializationFailed(error: String) {
                    val duration = System.currentTimeMillis() - providerStartTime
                    android.util.Log.d("OfferwallSDK", "initAllFromPlan[$idx]: failed, duration=${duration}ms, error=$error")
                    allResults.add(ProviderInitializationResult(
                        provider = p.provider,
                        status = "failed",
                        errorMsg = error,
                        attempts = 1,
                        durationMs = duration
                    ))

                    checkInitializationComplete(pendingProviders, allStartTime, allResults, l)
                }
            }
            initSingleProviderAtAsync(context, idx, p, single)
        }
    }

    private fun buildProviderByKey(key: String): InternalOfferwallProvider? {
        return try {
            // The key is only uppercased before the registry lookup; no other normalization is
            // applied here.
            val normalizedKey = key.uppercase()
            
            // Use ProviderRegistry for modular adapters (required)
            if (ProviderRegistry.hasAdapter(normalizedKey)) {
                Log.d("OfferwallSDK", "Using modular adapter for: $key")
                val adapter = ProviderRegistry.getAdapter(normalizedKey)
                val provider = adapter?.createProvider()
                if (provider != null) {
                    // The adapter's provider is wrapped so it fits InternalOfferwallProvider.
                    LegacyProviderAdapter(provider)
                } else {
                    Log.w("OfferwallSDK", "Adapter found but failed to create provider for: $key")
                    null
                }
            } else {
                // Adapter required: publishers must include the corresponding adapter module in their build
                Log.e("OfferwallSDK", "No adapter registered for: $key")
                Log.d("OfferwallSDK", "Available adapters: ${ProviderRegistry.getAllAdapters().map { it.providerName }}")
                Log.w("OfferwallSDK", "Publisher must include the corresponding adapter module (e.g., offerwall-adapter-tapjoy)")
                null
            }
        } catch (e: Exception) {
            // Any exception during lookup or creation gives null, the same result as a missing
            // adapter.
            Log.e("OfferwallSDK", "Error creating provider $key", e)
            null
        }
    }

}
