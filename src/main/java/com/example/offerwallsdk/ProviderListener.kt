/*
 * Listens to a single provider while a plan is being initialized. Success and failure both add a
 * timed result to the results list shared by the run, post an availability refresh to the main
 * thread, and then ask OfferwallSdk whether every provider has finished. Rewards and availability
 * changes are forwarded to the SDK listener only while this provider's index is the current one.
 * Show, show-failure and close events are ignored.
 */
package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.model.OfferwallConfig
import kotlin.jvm.internal.Ref

/**
 * Every listener in the same run is handed the same results list and the same Ref.IntRef counter,
 * so completion is judged across all providers. providerStart times this provider alone, and
 * startTime times the whole run.
 */
internal class ProviderListener(
    private val providerStart: Long,
    private val config: OfferwallConfig,
    private val index: Int,
    private val results: MutableList<OfferwallSdk.ProviderInitializationResult>,
    private val completedCount: Ref.IntRef,
    private val startTime: Long,
    private val callbackListener: OfferwallListener?
) : OfferwallListener {
    override fun onInitialized() {
        // For example, providerStart 1000 and a current time of 1350 give 350 ms.
        val providerDuration = System.currentTimeMillis() - providerStart
        Log.i("OfferwallSDK", "initAllFromPlan: provider ${config.provider} initialization SUCCESS in ${providerDuration}ms (index=$index)")
        results.add(OfferwallSdk.ProviderInitializationResult(
            provider = config.provider,
            status = "success",
            durationMs = providerDuration,
            userId = config.userId,
            placement = config.placement
        ))

        // Refresh provider availability on the main thread
        OfferwallSdk.postToMain {
            OfferwallSdk.refreshAvailableProviders()
        }
        // The result is added before this call, so the completion check already sees this
        // provider's entry.
        OfferwallSdk.checkInitializationComplete(
            completedCount = completedCount,
            startTime = startTime,
            results = results,
            callbackListener = callbackListener
        )
    }

    override fun onInitializationFailed(message: String) {
        val providerDuration = System.currentTimeMillis() - providerStart
        Log.w("OfferwallSDK", "initAllFromPlan: provider ${config.provider} initialization FAILED in ${providerDuration}ms (index=$index): $message")
        results.add(OfferwallSdk.ProviderInitializationResult(
            provider = config.provider,
            status = "failed",
            durationMs = providerDuration,
            error = message,
            userId = config.userId,
            placement = config.placement
        ))

        // Refresh provider availability on the main thread
        OfferwallSdk.postToMain {
            OfferwallSdk.refreshAvailableProviders()
        }
        // Failure goes through the same completion path as success, so a failed provider still
        // counts toward finishing.
        OfferwallSdk.checkInitializationComplete(
            completedCount = completedCount,
            startTime = startTime,
            results = results,
            callbackListener = callbackListener
        )
    }

    override fun onRewarded(providerName: String, currency: String, amount: Int) {
        // The index is compared when the event arrives. Once another provider becomes current,
        // events from this one are dropped.
        if (index == OfferwallSdk.currentProviderIndex) {
            OfferwallSdk.postToMain {
                OfferwallSdk.listener?.onRewarded(providerName, currency, amount)
            }
        }
    }

    override fun onAvailabilityChanged(isAvailable: Boolean) {
        if (index == OfferwallSdk.currentProviderIndex) {
            OfferwallSdk.postToMain {
                OfferwallSdk.listener?.onAvailabilityChanged(isAvailable)
            }
        }
    }

    /**
     * Show-related events from a provider are not forwarded from this listener.
     */
    override fun onShow() {
    }

    override fun onShowFailed(message: String) {
    }

    override fun onClose() {
    }

}
