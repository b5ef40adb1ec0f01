package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.OfferwallSdk.handleProviderInitFailure
import com.example.offerwallsdk.OfferwallSdk.handleProviderInitSuccess
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Handles the provider init result and hands it to the SDK's success or failure path.
 */
internal class InitResultHandler(
    private val initSuccess: Boolean,
    private val config: OfferwallConfig,
    private val index: Int,
    private val providerKey: String,
    private val providerInstance: InternalOfferwallProvider,
    private val listener: OfferwallListener?
) {
    /**
     * initSuccess is computed by the caller; a failure the provider has not reported itself is
     * reported as a credential failure with a fixed message.
     */
    suspend fun run() {
        if (initSuccess) {
            Log.d("OfferwallSDK", "${config.provider} initialization and credential validation successful")
            handleProviderInitSuccess(index, config, providerKey, providerInstance, listener)
        } else if (OfferwallSdk.providerInitializing.getOrNull(index) == true) {
            // A failure the provider already reported through its listener has cleared the flag.
            Log.w("OfferwallSDK", "${config.provider} initialization or credential validation failed")
            handleProviderInitFailure(
                index,
                config,
                providerKey,
                "Credential validation failed",
                listener
            )
        }
    }
}
