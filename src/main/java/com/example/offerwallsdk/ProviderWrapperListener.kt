/*
 * Receives one provider's callbacks and turns them into updates of the SDK's shared per-slot
 * state, analytics and debug events, and listener calls. Each instance is bound to one slot index,
 * which the init and availability handlers use to index providerInitializing, providerInitialized
 * and providerHasContent, so it must be in range for those lists. Init callbacks set the slot's
 * flags and availability and start or stop availability retries. The SDK-wide initialized flag is
 * touched only when the index equals currentProviderIndex. The caller's listener gets only init
 * callbacks; show, close, reward and availability go to the SDK listener alone.
 */
package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.OfferwallSdk.buildSessionContext
import com.example.offerwallsdk.OfferwallSdk.cancelAvailabilityRetry
import com.example.offerwallsdk.OfferwallSdk.currentLifecycleId
import com.example.offerwallsdk.OfferwallSdk.currentProviderIndex
import com.example.offerwallsdk.OfferwallSdk.emitEvent
import com.example.offerwallsdk.OfferwallSdk.endLifecycle
import com.example.offerwallsdk.OfferwallSdk.initialized
import com.example.offerwallsdk.OfferwallSdk.orDefault
import com.example.offerwallsdk.OfferwallSdk.pendingShowLifecycleId
import com.example.offerwallsdk.OfferwallSdk.postToMain
import com.example.offerwallsdk.OfferwallSdk.providerHasContent
import com.example.offerwallsdk.OfferwallSdk.providerInitialized
import com.example.offerwallsdk.OfferwallSdk.providerInitializing
import com.example.offerwallsdk.OfferwallSdk.providerInstances
import com.example.offerwallsdk.OfferwallSdk.providerPlan
import com.example.offerwallsdk.OfferwallSdk.scheduleAvailabilityRetry
import com.example.offerwallsdk.OfferwallSdk.sdkScope
import com.example.offerwallsdk.OfferwallSdk.sendDebugEvent
import com.example.offerwallsdk.OfferwallSdk.sendDebugProviderPlan
import com.example.offerwallsdk.OfferwallSdk.updateProviderAvailability
import com.example.offerwallsdk.internal.InternalOfferwallProvider
import com.example.offerwallsdk.model.OfferwallConfig
import kotlinx.coroutines.launch

/**
 * Wrapper listener that updates provider-specific state when callbacks are fired
 * before forwarding them to the SDK listener and the caller's listener.
 */
internal class ProviderWrapperListener(
    private val index: Int,
    private val config: OfferwallConfig,
    private val providerKey: String,
    private val providerInstance: InternalOfferwallProvider,
    private val listener: OfferwallListener?
) : OfferwallListener {

    override fun onInitialized() {
        // Clearing the initializing flag before anything else means onAvailabilityChanged stops
        // being dropped for this slot from here on.
        providerInitializing[index] = false
        providerInitialized[index] = true

        sendDebugEvent(
            type = "init_provider_success",
            provider = config.provider,
            payload = mapOf(
                "provider_index" to index,
                "provider_key" to providerKey
            )
        )

        // The plan is sent both before and after the availability update, so the debug stream
        // shows the change.
        sendDebugProviderPlan()

        val hasContent = providerInstance.hasAvailableContent()

        updateProviderAvailability(index, hasContent)
        sendDebugProviderPlan()

        // If the provider has no content recorded yet, keep checking for availability
        if (!providerHasContent.getOrNull(index).orDefault()) {
            scheduleAvailabilityRetry(index)
        } else {
            cancelAvailabilityRetry(index, reason = "available_immediately")
        }

        // If this is the currently selected provider, mark SDK as initialized
        val wasCurrentProvider = (index == currentProviderIndex)
        if (wasCurrentProvider) {
            // The flag is set at once while the listener call is posted to the main thread, so
            // code reading initialized can see true before onInitialized is delivered.
            initialized = true
            postToMain {
                OfferwallSdk.listener?.onInitialized()
            }
        }

        // Forward callback to listener
        postToMain {
            // The caller's listener is told for every provider, current or not.
            listener?.onInitialized()
        }
    }

    override fun onInitializationFailed(message: String) {
        // Clearing the initializing flag here makes InitResultHandler skip its own credential
        // failure report for this slot.
        providerInitializing[index] = false
        providerInitialized[index] = false

        sendDebugEvent(
            type = "init_provider_failed",
            provider = config.provider,
            payload = mapOf(
                "error" to message,
                "provider_index" to index,
                "provider_key" to providerKey,
                "is_current" to (index == currentProviderIndex)
            )
        )

        val wasCurrentProvider = (index == currentProviderIndex)
        if (wasCurrentProvider) {
            // Clear initialized flag if current provider failed
            initialized = false

            postToMain {
                OfferwallSdk.listener?.onInitializationFailed(message)
            }
        }

        // Forward callback to listener
        postToMain {
            listener?.onInitializationFailed(message)
        }

        // Availability is set false and any pending retry is cancelled, so a failed provider is
        // not polled again.
        updateProviderAvailability(index, false)
        cancelAvailabilityRetry(index, reason = "init_failed")
    }

    override fun onShow() {
        // The count calls hasAvailableContent on each non-null instance at event time; with three
        // slots, one null and one with content, it is 1. A lifecycle id of 0 is sent as null.
        emitEvent(
            type = "content_show",
            provider = config.provider,
            payload = mapOf(
                "provider_index" to index,
                "total_available_providers" to providerInstances.count { it?.hasAvailableContent() == true },
                "fallback_available" to (providerPlan.size > 1),
                "session_context" to buildSessionContext(config)
            ),
            lifecycleId = pendingShowLifecycleId.takeIf { it != 0 }
        )

        sendDebugEvent(
            type = "content_show",
            provider = config.provider,
            payload = mapOf(
                "lifecycle_id" to pendingShowLifecycleId
            )
        )

        // Called directly on the calling thread, not through postToMain.
        OfferwallSdk.listener?.onShow()
    }

    override fun onShowFailed(message: String) {
        // Unlike onShow and onClose, this event is tied to currentLifecycleId, not
        // pendingShowLifecycleId.
        emitEvent(
            type = "provider_show_failed",
            provider = config.provider,
            payload = mapOf(
                "error" to message,
                "provider_index" to index,
                "total_available_providers" to providerInstances.count { it?.hasAvailableContent() == true },
                "fallback_available" to (providerPlan.size > 1),
                "session_context" to buildSessionContext(config)
            ),
            lifecycleId = currentLifecycleId.takeIf { it != 0 }
        )
        endLifecycle(reason = "show_failed", error = message)
        postToMain {
            OfferwallSdk.listener?.onShowFailed(message)
        }
        // Recheck availability and start a new lifecycle shortly after, as AsyncWrapperListener does
        sdkScope.launch {
            // Launched in sdkScope so this callback returns without waiting for the recheck.
            recheckAfterShowFailed(index, config)
        }
    }

    override fun onClose() {
        // Captured before the lifecycle ends and the pending id is reset below, so both events
        // carry the id that was pending at dismiss time.
        val lifecycleIdAtClose = pendingShowLifecycleId.takeIf { it != 0 }

        emitEvent(
            type = "content_dismiss",
            provider = config.provider,
            payload = mapOf(
                "provider_index" to index,
                "total_available_providers" to providerInstances.count { it?.hasAvailableContent() == true },
                "fallback_available" to (providerPlan.size > 1),
                "session_context" to buildSessionContext(config)
            ),
            lifecycleId = lifecycleIdAtClose
        )

        sendDebugEvent(
            type = "content_dismiss",
            provider = config.provider,
            payload = mapOf(
                "lifecycle_id" to lifecycleIdAtClose
            )
        )

        OfferwallSdk.listener?.onClose()

        // Close lifecycle on content dismiss
        endLifecycle(reason = "content_dismiss", error = "user closed offerwall")
        // After this reset, an onShow that arrives before a new id is set is sent with a null
        // lifecycle id.
        pendingShowLifecycleId = 0

        // Recheck availability and start a new lifecycle shortly after, as AsyncWrapperListener does
        sdkScope.launch {
            recheckAfterClose(index, config)
        }
    }

    override fun onRewarded(providerName: String, currency: String, amount: Int) {
        // The event uses the provider name reported in the callback, not config.provider.
        emitEvent(
            type = "rewarded",
            provider = providerName,
            payload = mapOf(
                "currency" to currency,
                "amount" to amount,
                "provider_index" to index,
                "total_available_providers" to providerInstances.count { it?.hasAvailableContent() == true },
                "fallback_available" to (providerPlan.size > 1),
                "session_context" to buildSessionContext(config)
            ),
            lifecycleId = currentLifecycleId.takeIf { it != 0 }
        )

        // Forward callback to SDK listener
        postToMain {
            OfferwallSdk.listener?.onRewarded(providerName, currency, amount)
        }
    }

    override fun onAvailabilityChanged(isAvailable: Boolean) {
        val isCurrentlyInitializing = providerInitializing.getOrNull(index) == true
        val isAlreadyInitialized = providerInitialized.getOrNull(index) == true

        // While the provider is still initializing, ignore availability callbacks;
        // availability is checked after init_provider_success
        if (isCurrentlyInitializing && !isAlreadyInitialized) {
            Log.d("OfferwallSDK", "Blocking onAvailabilityChanged($isAvailable) for provider ${config.provider} (still initializing, will be checked after init_provider_success)")
            return
        }

        updateProviderAvailability(index, isAvailable)
        // An available report stops polling; an unavailable one schedules a retry, so a provider
        // that runs out of content after init is checked again.
        if (isAvailable) {
            cancelAvailabilityRetry(index, reason = "provider_callback_available")
        } else {
            scheduleAvailabilityRetry(index)
        }
        postToMain {
            OfferwallSdk.listener?.onAvailabilityChanged(isAvailable)
        }
    }
}
