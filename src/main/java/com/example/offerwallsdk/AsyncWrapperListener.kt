/*
 * Turns one provider's callbacks into SDK events and state changes on the shared OfferwallSdk
 * object, then passes them on to OfferwallSdk.listener. The provider is identified by its index in
 * the SDK's per-provider arrays. Show, close, show-failure and reward callbacks each emit an event
 * that carries a lifecycle id. Close and show failure end the lifecycle, then after 500 ms recheck
 * this provider and start a new lifecycle. Initialization failure goes to the SDK handler together
 * with downstreamListener.
 */
package com.example.offerwallsdk

import android.util.Log
import com.example.offerwallsdk.model.OfferwallConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Listener wrapper that reports provider callbacks as SDK events and forwards them to the app listener.
 */
class AsyncWrapperListener(
    private val index: Int,
    private val config: OfferwallConfig,
    private val providerKey: String,
    private val downstreamListener: OfferwallListener?
) : OfferwallListener {
    override fun onInitialized() {
        // Nothing to do here
    }

    /**
     * This is the only callback that uses downstreamListener. The others forward to
     * OfferwallSdk.listener.
     */
    override fun onInitializationFailed(message: String) {
        OfferwallSdk.handleProviderInitFailure(index, config, providerKey, message, downstreamListener)
    }

    override fun onAvailabilityChanged(isAvailable: Boolean) {
        // Block onAvailabilityChanged callbacks while the provider is still initializing
        val isInitializing = OfferwallSdk.providerInitializing.getOrNull(index) == true
        val isInitialized = OfferwallSdk.providerInitialized.getOrNull(index) == true

        // A dropped callback leaves availability state and retries unchanged and does not notify
        // the app.
        if (isInitializing && !isInitialized) {
            // Provider is still initializing - ignore availability callbacks to prevent premature emission
            Log.d("OfferwallSDK", "Blocking onAvailabilityChanged($isAvailable) for provider ${config.provider} (still initializing, will be checked after init_provider_success)")
            return
        }

        // Availability is stored before the retry decision. The app is notified last. True cancels
        // any pending retry and false schedules one.
        OfferwallSdk.updateProviderAvailability(index, isAvailable)
        if (isAvailable) {
            OfferwallSdk.cancelAvailabilityRetry(index, "provider_callback_available")
        } else {
            OfferwallSdk.scheduleAvailabilityRetry(index)
        }
        OfferwallSdk.listener?.onAvailabilityChanged(isAvailable)
    }

    override fun onShow() {
        // A value of 0 means no pending show, so the event and the debug event get null instead of
        // an id.
        val pendingShowId = OfferwallSdk.pendingShowLifecycleId.takeIf { it != 0 }
        // total_available_providers counts instances that report content, and null slots count as
        // none. fallback_available is true once the plan holds two or more entries: a plan of 2
        // gives true and a plan of 1 gives false.
        OfferwallSdk.emitEvent(
            "content_show",
            config.provider,
            mapOf(
                "provider_index" to index,
                "total_available_providers" to OfferwallSdk.providerInstances.count { it?.hasAvailableContent() ?: false }, // Check at event time
                "fallback_available" to (OfferwallSdk.providerPlan.size > 1),
                "session_context" to OfferwallSdk.buildSessionContext(config)
            ),
            pendingShowId
        )
        OfferwallSdk.sendDebugEvent("content_show", config.provider, mapOf("lifecycle_id" to pendingShowId))
        OfferwallSdk.listener?.onShow()
    }

    override fun onShowFailed(message: String) {
        // Unlike onShow and onClose, this event is tagged with currentLifecycleId rather than the
        // pending show id.
        OfferwallSdk.emitEvent(
            "show_failed",
            config.provider,
            mapOf(
                "error" to message,
                "provider_index" to index,
                "total_available_providers" to OfferwallSdk.providerInstances.count { it?.hasAvailableContent() ?: false }, // Check at event time
                "fallback_available" to (OfferwallSdk.providerPlan.size > 1),
                "session_context" to OfferwallSdk.buildSessionContext(config)
            ),
            OfferwallSdk.currentLifecycleId.takeIf { it != 0 }
        )
        // The lifecycle is ended before the app hears of the failure.
        OfferwallSdk.endLifecycle("show_failed", message)
        OfferwallSdk.listener?.onShowFailed(message)
        // The recheck always runs before the new lifecycle starts, inside the same delayed
        // coroutine.
        OfferwallSdk.sdkScope.launch {
            delay(500L)
            OfferwallSdk.recheckProviderAvailabilityAfterClose(index, config.provider)
            OfferwallSdk.startNewLifecycle()
        }
    }

    override fun onClose() {
        val pendingShowId = OfferwallSdk.pendingShowLifecycleId.takeIf { it != 0 }
        OfferwallSdk.emitEvent(
            "content_dismiss",
            config.provider,
            mapOf(
                "provider_index" to index,
                "total_available_providers" to OfferwallSdk.providerInstances.count { it?.hasAvailableContent() ?: false }, // Check at event time
                "fallback_available" to (OfferwallSdk.providerPlan.size > 1),
                "session_context" to OfferwallSdk.buildSessionContext(config)
            ),
            pendingShowId
        )
        OfferwallSdk.sendDebugEvent("content_dismiss", config.provider, mapOf("lifecycle_id" to pendingShowId))
        // Here the app is notified before the lifecycle ends, which is the reverse of
        // onShowFailed.
        OfferwallSdk.listener?.onClose()
        OfferwallSdk.endLifecycle("content_dismiss", "user closed offerwall")
        // Resetting to 0 means later show or close events carry a null id until a new pending id
        // is set.
        OfferwallSdk.pendingShowLifecycleId = 0
        OfferwallSdk.sdkScope.launch {
            delay(500L)
            OfferwallSdk.recheckProviderAvailabilityAfterClose(index, config.provider)
            OfferwallSdk.startNewLifecycle()
        }
    }

    override fun onRewarded(providerName: String, currency: String, amount: Int) {
        // The event uses the providerName passed by the provider, not config.provider.
        OfferwallSdk.emitEvent(
            "rewarded",
            providerName,
            mapOf(
                "currency" to currency,
                "amount" to amount,
                "provider_index" to index,
                "total_available_providers" to OfferwallSdk.providerInstances.count { it?.hasAvailableContent() ?: false }, // Check at event time
                "fallback_available" to (OfferwallSdk.providerPlan.size > 1),
                "session_context" to OfferwallSdk.buildSessionContext(config)
            ),
            OfferwallSdk.currentLifecycleId.takeIf { it != 0 }
        )
        OfferwallSdk.listener?.onRewarded(providerName, currency, amount)
    }
}
