/*
 * Runs after a provider reports a successful initialization. It asks the provider whether it has
 * content, then switches to the main thread to record that availability on OfferwallSdk and send
 * the debug plan. It then schedules or cancels an availability retry, marks the SDK initialized
 * for the current provider, and notifies listeners.
 */
package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleProviderInitSuccess(
    provider: InternalOfferwallProvider,
    config: OfferwallConfig,
    index: Int,
    callbackListener: OfferwallListener?
) {
    val activeCheckResult = try {
        // OfferwallProvider instances answer through checkContentAvailability, and every other
        // provider through hasAvailableContent.
        when (provider) {
            is OfferwallProvider -> provider.checkContentAvailability()
            else -> provider.hasAvailableContent()
        }
    } catch (e: Exception) {
        Log.w("OfferwallSDK", "Error checking content availability for ${config.provider}", e)
        // If the first check throws, hasAvailableContent is used as the answer. An exception from
        // this fallback is not caught.
        provider.hasAvailableContent()
    }

    // All SDK state changes and listener callbacks below run on Dispatchers.Main.
    withContext(Dispatchers.Main) {
        OfferwallSdk.updateProviderAvailability(index, activeCheckResult)
        OfferwallSdk.sendDebugProviderPlan()
        if (!activeCheckResult) {
            OfferwallSdk.scheduleAvailabilityRetry(index)
        } else {
            OfferwallSdk.cancelAvailabilityRetry(index, reason = "available_immediately")
        }
        if (index == OfferwallSdk.currentProviderIndex) {
            OfferwallSdk.initialized = true
        }
        val currentListener = OfferwallSdk.listener
        // The two listeners are compared by identity. When they differ, both get onInitialized.
        // When they are the same object, it is notified only once.
        if (callbackListener !== currentListener) {
            callbackListener?.onInitialized()
            currentListener?.onInitialized()
        } else {
            currentListener?.onInitialized()
        }
    }
}
