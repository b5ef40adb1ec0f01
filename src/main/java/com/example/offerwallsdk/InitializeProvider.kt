/*
 * Starts one provider's initialization with a wrapper listener built for this provider's slot
 * index and key, so the provider's callbacks update that slot, then returns the provider's own
 * initialized flag.
 */
package com.example.offerwallsdk

import android.content.Context
import com.example.offerwallsdk.OfferwallSdk.createAsyncWrapperListener
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig

internal class InitializeProvider(
    private val providerInstance: InternalOfferwallProvider,
    private val context: Context,
    private val config: OfferwallConfig,
    private val index: Int,
    private val providerKey: String,
    private val listener: OfferwallListener?
) {
    suspend fun run(): Boolean {
        providerInstance.initialize(
            context,
            config,
            createAsyncWrapperListener(index, config, providerKey, listener)
        )

        // Read right after initialize returns, so it reflects the provider's state at that moment.
        return providerInstance.isInitialized
    }
}
