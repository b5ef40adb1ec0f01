/*
 * Records that a provider could not start because the device is offline and the provider has no
 * offline mode. It clears both of the slot's init flags, sends a debug event carrying the network
 * and offline flags, then tells the listeners. The SDK listener hears the failure once whether or
 * not the slot is current.
 */
package com.example.offerwallsdk

import com.example.offerwallsdk.OfferwallSdk.currentProviderIndex
import com.example.offerwallsdk.OfferwallSdk.providerInitialized
import com.example.offerwallsdk.OfferwallSdk.providerInitializing
import com.example.offerwallsdk.OfferwallSdk.sendDebugEvent
import com.example.offerwallsdk.model.OfferwallConfig

internal class OfflineFailure(
    private val index: Int,
    private val config: OfferwallConfig,
    private val providerKey: String,
    private val networkAvailable: Boolean,
    private val providerSupportsOffline: Boolean,
    private val listener: OfferwallListener?
) {
    suspend fun run() {
        providerInitializing[index] = false
        providerInitialized[index] = false

        sendDebugEvent(
            type = "init_provider_failed",
            provider = config.provider,
            payload = mapOf(
                "error" to "No network connection and provider doesn't support offline mode",
                "provider_index" to index,
                "provider_key" to providerKey,
                "network_available" to networkAvailable,
                "supports_offline" to providerSupportsOffline
            )
        )

        // As the current provider, the SDK listener is notified here and not below.
        if (index == currentProviderIndex) {
            OfferwallSdk.listener?.onInitializationFailed("No network connection and provider doesn't support offline mode")
        }

        // Notify the caller's listener only if it differs from the SDK listener
        val sdkListener = OfferwallSdk.listener
        // The identity check keeps a caller that passed the SDK listener itself from hearing the
        // failure twice, since the SDK listener is called on one side of this step or the other.
        if (listener != null && listener !== sdkListener) {
            listener.onInitializationFailed("No network connection and provider doesn't support offline mode")
        }
        // For a provider that is not current, the SDK listener is told after the caller's
        // listener.
        if (index != currentProviderIndex) {
            sdkListener?.onInitializationFailed("No network connection and provider doesn't support offline mode")
        }
    }
}
