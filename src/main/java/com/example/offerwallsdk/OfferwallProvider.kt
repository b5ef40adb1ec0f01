package com.example.offerwallsdk

import android.app.Activity
import android.content.Context
import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Base interface for all Offerwall providers
 */
interface OfferwallProvider {
    /**
     * Initialize the offerwall provider with configuration
     */
    fun initialize(context: Context, config: OfferwallConfig, listener: OfferwallListener? = null)

    /**
     * Initialize the offerwall provider asynchronously.
     * Should return true if initialization did not fail synchronously.
     * It does NOT guarantee the SDK has truly initialized yet.
     * You should still rely on `isInitialized()` or `onInitialized` listener
     * to know when the SDK is actually ready.
     */
    suspend fun initializeAsync(context: Context, config: OfferwallConfig, listener: OfferwallListener? = null): Boolean {
        return try {
            initialize(context, config, listener)
            // The result is true once initialize returns without throwing, even if the provider
            // finishes setup later.
            true
        } catch (e: Exception) {
            // Any exception from initialize is absorbed and reported as false;
            // nothing is rethrown and the listener is not called from here.
            false
        }
    }

    /**
     * Check if offerwall is initialized
     */
    fun isInitialized(): Boolean

    /**
     * Check if offerwall is currently showing
     */
    fun isShowing(): Boolean

    /**
     * Check if offerwall has available content
     */
    fun hasAvailableContent(): Boolean
    
    /**
     * Verify content availability.
     */
    suspend fun checkContentAvailability(): Boolean {
        // This default never suspends and simply returns the synchronous hasAvailableContent()
        // value.
        return hasAvailableContent()
    }

    /**
     * Show the offerwall
     */
    fun show(activity: Activity)

    /**
     * Close the offerwall
     */
    fun close()

    /**
     * Provider name
     */
    fun getProviderName(): String

    /**
     * Whether the provider supports offline mode
     */
    val supportsOfflineMode: Boolean
        get() = false

    /**
     * Lifecycle: called when activity pauses
     */
    fun onPause(activity: Activity)

    /**
     * Lifecycle: called when activity resumes
     */
    fun onResume(activity: Activity)

    /**
     * Cleanup
     */
    fun destroy()
}
