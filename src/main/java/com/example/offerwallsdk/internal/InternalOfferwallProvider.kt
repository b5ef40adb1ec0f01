package com.example.offerwallsdk.internal

import android.app.Activity
import android.content.Context
import com.example.offerwallsdk.OfferwallListener
import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Contract each offerwall provider implements. The provider receives its config and listener
 * through initialize and reports its own state through the three properties.
 */
interface InternalOfferwallProvider {
    val providerName: String
    val isInitialized: Boolean
    val isShowing: Boolean
    
    /**
     * Provider-specific method to check content availability
     */
    fun hasAvailableContent(): Boolean
    
    /**
     * Initialize the provider with configuration and listener
     */
    fun initialize(context: Context, config: OfferwallConfig, listener: OfferwallListener)
    
    /**
     * Show the offerwall (main entry point)
     */
    fun show(activity: Activity)
    
    /**
     * Handle activity lifecycle
     */
    fun onResume(activity: Activity)
    /**
     * onPause mirrors onResume for the same Activity.
     */
    fun onPause(activity: Activity)
    fun close()
}
