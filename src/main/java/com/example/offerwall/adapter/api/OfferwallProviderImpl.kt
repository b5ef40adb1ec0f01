package com.example.offerwall.adapter.api

import android.app.Activity
import android.content.Context

/**
 * Adapter side of a concrete provider.
 */
interface OfferwallProviderImpl {

    /**
     * Provider name
     */
    fun getProviderName(): String

    fun initialize(context: Context, config: ProviderConfig, listener: ProviderListener)

    /**
     * Async initialize. Default calls [initialize] and reports [isInitialized];
     * any exception yields false. Override if a specific provider has truly
     * suspending init.
     */
    suspend fun initializeAsync(
        context: Context,
        config: ProviderConfig,
        listener: ProviderListener,
    ): Boolean =
        try {
            // Success is read back from isInitialized, since initialize itself returns nothing.
            initialize(context, config, listener)
            isInitialized()
        } catch (e: Exception) {
            // Only Exception is caught, so Errors still propagate to the caller.
            false
        }

    fun show(activity: Activity)

    fun hasAvailableContent(): Boolean

    /**
     * Checks whether the provider currently has content ready to show.
     *
     * Default delegates to [hasAvailableContent]. Override in adapters
     * that need an asynchronous check.
     */
    suspend fun checkContentAvailability(): Boolean = hasAvailableContent()

    fun onPause(activity: Activity)

    fun onResume(activity: Activity)

    fun close()

    /**
     * The default initializeAsync returns this value right after initialize completes.
     */
    fun isInitialized(): Boolean

    fun isShowing(): Boolean

    /**
     * Whether this provider supports an offline mode; false by default.
     */
    val supportsOfflineMode: Boolean
        get() = false
}
