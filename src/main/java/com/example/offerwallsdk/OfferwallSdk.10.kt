package com.example.offerwallsdk

import android.content.Context
import android.util.Log
import com.example.offerwallsdk.model.OfferwallConfig
import kotlinx.coroutines.Job

object OfferwallSdk {

    data class ExperimentAssignment(
        val name: String,
        val group: String?,
        val isActive: Boolean,
        val rawPayload: Map<String, Any?>
    )

    @Volatile
    private var applicationContext: Context? = null

    internal var currentProviderIndex = 0

    @Volatile
    internal var lastConfigSource: String? = null

    @Volatile
    private var nativeAdsInstance: Any? = null

    @Volatile
    private var nativeAdsInitialized = false

    @Volatile
    private var lastKnownAppId: String? = null

    // Loads the optional native ads module via reflection, since it may not be part of the build.
    private fun initializeNativeAdsIfNeeded(context: Context) {
        // Once an instance exists it is kept and reused, since only the failure path clears it.
        if (nativeAdsInstance != null) {
            return
        }

        if (!isNativeAdsAvailable()) {
            return
        }

        // Falls back to the host package name when no app id has been recorded yet.
        val appId = lastKnownAppId ?: context.packageName
        Log.d("OfferwallSDK", "Initializing Native Ads with appId: $appId (lastKnownAppId: $lastKnownAppId, packageName: ${context.packageName})")

        try {
            // Any Throwable from the lookup or the call, including a missing class or method,
            // lands in the catch below and leaves native ads off.
            val nativeAdsManagerClass = Class.forName("com.ellavex.nativeads.NativeAdsManager")

            val initMethod = nativeAdsManagerClass.getMethod("initialize", Context::class.java, String::class.java)
            // The null receiver calls initialize as a static method. The application context is
            // passed so the module never holds on to an Activity.
            nativeAdsInstance = initMethod.invoke(null, context.applicationContext, appId)
            nativeAdsInitialized = true

            Log.d("OfferwallSDK", "Native ads module initialized successfully with appId: $appId")
        } catch (t: Throwable) {
            Log.w("OfferwallSDK", "Failed to initialize native ads module", t)
            // Both fields are reset, so the next nativeAds() call tries initialization again
            // instead of keeping a half-set state.
            nativeAdsInstance = null
            nativeAdsInitialized = false
        }
    }

    @JvmStatic
    fun nativeAds(): Any? {
        val context = applicationContext

        if (context == null) {
            Log.w("OfferwallSDK", "Native ads requested but SDK not initialized")
            return null
        }

        if (!nativeAdsInitialized) {
            initializeNativeAdsIfNeeded(context)
        }

        return nativeAdsInstance
    }

    private data class AvailabilityRetryState(
        var attempt: Int = 0,
        var job: Job? = null
    )

    private data class CustomRule(
        val mode: String,
        val value: String? = null
    )

    /**
     * Forwards every debug call to the matching OfferwallSdk member with no logic of its own.
     */
    private class DebugBridgeImpl : DebugBridge {
        override fun getExperimentOverrides(): Map<String, String> = OfferwallSdk.getExperimentOverrides()

        override fun setExperimentOverride(experimentName: String, group: String?) {
            OfferwallSdk.setExperimentOverride(experimentName, group)
        }

        override fun clearExperimentOverrides() {
            OfferwallSdk.clearExperimentOverrides()
        }

        override fun getLastExperimentAssignments(): List<ExperimentAssignment> =
            OfferwallSdk.getLastExperimentAssignments()

        override fun getCustomPropertyDebugState(): Map<String, DebugCustomProperty> =
            OfferwallSdk.buildCustomPropertyDebugState()

        override fun setCustomPropertyOverride(key: String, value: String?) {
            OfferwallSdk.setCustomPropertyOverride(key, value)
        }

        override fun setCustomPropertyInhibited(key: String, inhibited: Boolean) {
            OfferwallSdk.setCustomPropertyInhibited(key, inhibited)
        }

        override fun clearCustomPropertyOverrides() {
            OfferwallSdk.clearCustomPropertyOverrides()
        }

        override fun getCachedConfig(): CachedConfigInfo? = OfferwallSdk.getCachedConfigInfo()

        override fun getPendingEvents(): List<PendingEventInfo> = OfferwallSdk.getPendingEventsInfo()

        override fun getLastConfigSource(): String? = OfferwallSdk.lastConfigSource
    }

    data class DebugCustomProperty(
        val key: String,
        val originalValue: String,
        val currentValue: String,
        val isInhibited: Boolean,
        val isOverridden: Boolean
    )

    data class ProviderInitializationResult(
        val provider: String,
        val status: String,
        val durationMs: Long,
        val error: String? = null,
        val userId: String,
        val placement: String
    )

    private data class ProviderAvailabilitySnapshot(
        val availableProviders: List<String>,
        val initializedProviders: List<String>,
        val currentProviderIndex: Int,
        val lifecycleId: Int
    )

    interface ConfigCallback {
        fun onSuccess(config: OfferwallConfig)
        fun onError(message: String)
    }

}
