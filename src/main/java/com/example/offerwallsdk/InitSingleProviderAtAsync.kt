/*
 * Initializes one provider at a given index, choosing a path by its runtime type. It first checks
 * network connectivity and whether the provider declares offline support. With neither, it reports
 * an offline failure on the main thread and stops. Otherwise it calls the provider's own async
 * initializer with a wrapper listener built for this index, or runs InitializeProvider on the main
 * thread for any other provider type. It then hands whether init started to InitResultHandler on
 * the main thread.
 */
package com.example.offerwallsdk

import android.content.Context
import android.util.Log
import com.example.offerwall.core.LegacyProviderAdapter
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initSingleProviderAtAsync(
    context: Context,
    provider: InternalOfferwallProvider,
    config: OfferwallConfig,
    index: Int,
    providerKey: String,
    listener: OfferwallListener?
) {
    // Stays false when initializeAsync throws, because the assignment never completes, so
    // InitResultHandler still runs and sees no started init.
    var initStarted = false
    val hasConnectivity = OfferwallSdk.checkNetworkConnectivity(context)
    // Only an OfferwallProvider can declare offline support; any other provider type counts as not
    // supporting it.
    val supportsOffline = (provider as? OfferwallProvider)?.supportsOfflineMode == true

    Log.d(
        "OfferwallSDK",
        "Initializing ${config.provider} - Network: $hasConnectivity, Offline support: $supportsOffline"
    )

    // A provider is skipped only when both are missing, so an offline-capable provider still
    // initializes without network.
    if (!hasConnectivity && !supportsOffline) {
        Log.w(
            "OfferwallSDK",
            "Skipping ${config.provider} initialization - no network and no offline support"
        )
        withContext(Dispatchers.Main) {
            OfflineFailure(
                index = index,
                config = config,
                providerKey = providerKey,
                networkAvailable = hasConnectivity,
                providerSupportsOffline = supportsOffline,
                listener = listener
            ).run()
        }
        // A skipped provider returns here, so InitResultHandler is not called for it.
        return
    }

    try {
        // LegacyProviderAdapter is matched first, so an object that is also an OfferwallProvider
        // takes the legacy branch. The Boolean each branch returns becomes initStarted.
        initStarted = when (provider) {
            is LegacyProviderAdapter -> {
                provider.initializeAsync(
                    context,
                    config,
                    OfferwallSdk.createAsyncWrapperListener(index, config, providerKey, listener)
                )
            }

            is OfferwallProvider -> {
                provider.initializeAsync(
                    context,
                    config,
                    OfferwallSdk.createAsyncWrapperListener(index, config, providerKey, listener)
                )
            }

            else -> withContext(Dispatchers.Main) {
                InitializeProvider(
                    providerInstance = provider,
                    context = context,
                    config = config,
                    index = index,
                    providerKey = providerKey,
                    listener = listener
                ).run()
            }
        }
    } catch (e: Exception) {
        // Logged and swallowed so that InitResultHandler below always runs.
        Log.e("OfferwallSDK", "Exception during ${config.provider} initialization", e)
    }

    // Runs after a true result, a false result or a caught exception, with initStarted telling
    // which.
    withContext(Dispatchers.Main) {
        InitResultHandler(
            initSuccess = initStarted,
            config = config,
            index = index,
            providerKey = providerKey,
            providerInstance = provider,
            listener = listener
        ).run()
    }
}
