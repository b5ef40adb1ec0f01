package com.example.offerwall.core

import android.util.Log
import com.example.offerwall.adapter.api.OfferwallAdapter
import com.example.offerwall.adapter.api.OfferwallAdapterFactory
import java.util.ServiceLoader

/**
 * Central registry for discovering and managing offerwall adapters.
 *
 * Uses Java's ServiceLoader to discover adapter factories at runtime without
 * requiring hard-coded dependencies on adapter modules.
 */
object ProviderRegistry {

    private const val TAG = "ProviderRegistry"

    // Backing map not exposed - access via public methods only
    private val adapters = mutableMapOf<String, OfferwallAdapter>()
    private var initialized = false

    /**
     * Initialize the registry by discovering all adapters via ServiceLoader.
     * Safe to call multiple times (subsequent calls are no-ops).
     */
    fun initialize() {
        if (initialized) {
            Log.d(TAG, "Provider registry already initialized")
            return
        }

        Log.d(TAG, "Discovering offerwall adapters...")
        discoverAdapters()
        // Set even when discovery threw or found nothing, so a failed scan is never retried during
        // this process's lifetime.
        initialized = true

        // Count unique adapters (multiple keys may map to same adapter)
        val uniqueAdapters = adapters.values.distinct().size
        Log.i(TAG, "Provider registry initialized with $uniqueAdapters unique adapter(s)")

        if (adapters.isEmpty()) {
            Log.w(TAG, "No adapters discovered. Publishers must include adapter modules.")
        }
    }

    /**
     * Discover adapters using ServiceLoader pattern.
     */
    private fun discoverAdapters() {
        try {
            // Uses the class loader that loaded the API interface, not the thread context loader,
            // to find the service files.
            val serviceLoader = ServiceLoader.load(
                OfferwallAdapterFactory::class.java,
                OfferwallAdapterFactory::class.java.classLoader
            )

            val registeredAdapters = mutableSetOf<String>()

            for (factory in serviceLoader) {
                // The per-factory try means a failing factory skips only its own adapter. Keys it
                // stored before the throw remain registered.
                try {
                    val adapter = factory.createAdapter()
                    // Keys are stored uppercased. A later adapter with an overlapping key replaces
                    // the earlier mapping, so the winner depends on ServiceLoader iteration order.
                    val providerName = adapter.getProviderName()

                    // Register adapter under all its supported keys
                    adapter.getSupportedKeys().forEach { key ->
                        adapters[key.uppercase()] = adapter
                    }

                    // This is a set of names, so two adapters reporting the same provider name are
                    // logged once.
                    registeredAdapters.add(providerName)
                    Log.d(TAG, "✓ Registered adapter: $providerName (keys: ${adapter.getSupportedKeys().joinToString()})")
                } catch (e: Exception) {
                    Log.e(TAG, "✗ Failed to load adapter from factory ${factory.javaClass.name}", e)
                }
            }

            if (registeredAdapters.isNotEmpty()) {
                Log.i(TAG, "Successfully discovered adapters: ${registeredAdapters.joinToString()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to discover adapters", e)
        }
    }

    /**
     * Get adapter by provider key (case-insensitive).
     * Initializes registry if needed.
     *
     * @param providerKey The provider key to look up
     * @return The registered adapter, or null if not found
     */
    fun getAdapter(providerKey: String): OfferwallAdapter? {
        if (!initialized) {
            initialize()
        }
        // Stored keys are uppercased, so lookup is case-insensitive. Kotlin's uppercase() is
        // locale-independent, so results do not change with the device locale.
        val upperKey = providerKey.uppercase()
        return adapters[upperKey]
    }

    /**
     * Get all registered adapters.
     * Initializes registry if needed.
     * Note: Deduplicates adapters (multiple keys may map to same adapter).
     */
    fun getAllAdapters(): List<OfferwallAdapter> {
        if (!initialized) {
            initialize()
        }
        // One instance registered under several keys appears only once in the result.
        return adapters.values.distinct()
    }

    /**
     * Check if a provider key is supported.
     * Initializes registry if needed.
     */
    fun hasAdapter(providerKey: String): Boolean {
        if (!initialized) {
            initialize()
        }
        return adapters.containsKey(providerKey.uppercase())
    }

    /**
     * Get debug info about registered adapters.
     */
    fun getDebugInfo(): String {
        if (!initialized) {
            initialize()
        }
        return buildString {
            appendLine("ProviderRegistry Status:")
            appendLine("  Initialized: $initialized")
            appendLine("  Registered keys: ${adapters.keys.size}")
            appendLine("  Unique adapters: ${getAllAdapters().size}")
            appendLine()
            appendLine("Available adapters:")
            getAllAdapters().forEach { adapter ->
                appendLine("  • ${adapter.getProviderName()}")
                appendLine("    Keys: ${adapter.getSupportedKeys().joinToString()}")
            }
            // This checks the key map, so "(none)" appears only when no adapter registered any
            // key.
            if (adapters.isEmpty()) {
                appendLine("  (none)")
                appendLine()
                appendLine("Troubleshooting:")
                appendLine("  1. Ensure adapter modules are included in dependencies")
                appendLine("  2. Check META-INF/services/ files are present in adapters")
                appendLine("  3. Verify ServiceLoader registration is correct")
            }
        }
    }
}
