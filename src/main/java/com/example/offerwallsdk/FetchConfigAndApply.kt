/*
 * Runs one config fetch and turns its result into shared OfferwallSdk state and one callback call.
 * On success it records the source, segment, debugging flag and experiment payloads. It then
 * builds the provider plan from active providers ordered by priority and sets the offerwall block.
 * It emits success events, merges privacy settings into the first provider, configures antifraud
 * and calls onSuccess. Each empty or failed outcome resets the plan, segment and experiment
 * assignments, emits config_error and calls onError. Each branch ends in exactly one callback
 * call.
 */
package com.example.offerwallsdk

import android.content.Context
import android.util.Log
import com.example.offerwallsdk.internal.ConfigFetchResult
import com.example.offerwallsdk.internal.ConfigRequest
import com.example.offerwallsdk.internal.ProviderConfig
import com.example.offerwallsdk.internal.ResilientBackendClient
import com.example.offerwallsdk.internal.collectExperimentPayloads
import com.example.offerwallsdk.internal.convertOfferwallBlockRaw
import com.example.offerwallsdk.resilience.ConfigSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches backend config via [ResilientBackendClient], applies experiment/segment/debug side
 * effects to [OfferwallSdk], and invokes [callback] on the main dispatcher.
 */
internal suspend fun fetchConfigAndApply(
    resilientClient: ResilientBackendClient,
    requestPayload: ConfigRequest,
    context: Context,
    callback: OfferwallSdk.ConfigCallback
) {
    // Runs in the caller's coroutine context and suspends until a result is ready. A null
    // custom_properties is sent as an empty map.
    val result = resilientClient.fetchConfigResilient(
        clientId = requestPayload.client_id,
        appId = requestPayload.app_id,
        packageName = requestPayload.package_name,
        publisherUserId = requestPayload.publisher_user_id,
        xifa = requestPayload.xifa,
        tcfConsentString = requestPayload.tcf_consent_string,
        usPrivacyString = requestPayload.us_privacy_string,
        subjectToGdpr = requestPayload.subject_to_gdpr,
        gdprConsent = requestPayload.gdpr_consent,
        ccpaOptOut = requestPayload.ccpa_opt_out,
        country = requestPayload.country,
        platform = requestPayload.platform,
        sdkVersion = requestPayload.sdk_version,
        appVersion = requestPayload.app_version,
        hasAdvertisingId = requestPayload.has_advertising_id,
        customProperties = requestPayload.custom_properties ?: emptyMap()
    )

    // Moves every state change, event and callback call onto the main thread, so callers get their
    // callback there.
    withContext(Dispatchers.Main) {
        when (result) {
            is ConfigFetchResult.Success -> {
                val config = result.config
                val source = result.source

                // The when covers every ConfigSource value and has no else branch, so a new enum
                // value must get a label here to compile. The label is reused in the log, in
                // lastConfigSource and in the event payloads.
                val sourceDescription = when (source) {
                    ConfigSource.NETWORK -> "network"
                    ConfigSource.CACHE_FRESH -> "cache (fresh)"
                    ConfigSource.CACHE_STALE -> "cache (stale)"
                    ConfigSource.EMERGENCY_SNAPSHOT -> "emergency snapshot"
                }
                Log.i("OfferwallSDK", "Config loaded from: $sourceDescription")

                // Track source
                OfferwallSdk.lastConfigSource = sourceDescription
                OfferwallSdk.sendDebugConfigSource(sourceDescription)

                val providers = config.configurations
                // Store the segment resolved by the backend
                OfferwallSdk.setLastResolvedSegment(config.segment)

                // A null debuggingStatus leaves the current debugging setting unchanged. Only a
                // value from the backend overrides it.
                config.debuggingStatus?.let { debugging ->
                    Log.i("OfferwallSDK", "Backend returned debugging=$debugging")
                    OfferwallSdk.setDebuggingEnabledFromBackend(debugging)
                }

                // Assignments are stored even when no usable provider follows. The empty branches
                // then clear them.
                val allPayloads = config.collectExperimentPayloads()
                Log.d("OfferwallSDK", "Collected ${allPayloads.size} experiment payload(s): $allPayloads")
                OfferwallSdk.setLastExperimentAssignments(allPayloads)

                if (providers.isNotEmpty()) {
                    Log.d("OfferwallSDK", "Config fetch successful, ${providers.size} configurations found")
                    // Inactive entries are dropped, and the rest sort by ascending priority. Ties
                    // keep their response order because sortedBy is stable. For example,
                    // priorities 3, 1 and 2 with the 2 inactive give [1, 3].
                    val activeProviders = providers
                        .filter { it.isActive }
                        .sortedBy { it.priority }

                    if (activeProviders.isNotEmpty()) {
                        val data = activeProviders.map { ProviderConfig.toOfferwallConfig(it) }
                        Log.d("OfferwallSDK", "Active providers received: ${data.map { "${it.provider}(priority=${it.priority})" }}")
                        OfferwallSdk.setProviderPlan(data)
                        // A response without an offerwall block sets it to null, which replaces
                        // any block stored earlier.
                        OfferwallSdk.setOfferwallBlock(config.offerwall?.let { convertOfferwallBlockRaw(it) })

                        // Report the applied provider plan
                        val debugData = OfferwallSdk.providerPlan
                        OfferwallSdk.emitEvent(
                            "config_success",
                            "SDK",
                            payload = mapOf(
                                "providers_count" to debugData.size,
                                "providers" to debugData.map { it.provider },
                                "priorities" to debugData.map { it.priority },
                                "segment" to OfferwallSdk.getLastSegmentName(),
                                "source" to sourceDescription
                            )
                        )
                        OfferwallSdk.sendDebugEvent(
                            type = "config_success",
                            provider = "SDK",
                            payload = mapOf(
                                "providers_count" to debugData.size,
                                "providers" to debugData.map { it.provider },
                                "segment" to OfferwallSdk.getLastSegmentName(),
                                "source" to sourceDescription
                            )
                        )

                        // The list is known to be non-empty here, so first() is the active
                        // provider with the lowest priority number.
                        val selected = data.first()
                        // Privacy is merged from the SDK's current fields, not from the request
                        // payload values.
                        val merged = OfferwallSdk.mergePrivacy(
                            context,
                            selected,
                            OfferwallSdk.tcfConsentString,
                            OfferwallSdk.usPrivacyString,
                            OfferwallSdk.subjectToGdpr,
                            OfferwallSdk.gdprConsent,
                            OfferwallSdk.ccpaOptOut,
                        )
                        // Antifraud setup runs after the plan and block are stored and before the
                        // callback. So onSuccess sees a fully configured SDK.
                        OfferwallSdk.tryConfigureAntifraudFromLastRawConfig(context.applicationContext)
                        callback.onSuccess(merged)
                    } else {
                        // Without this reset, an earlier successful fetch would leave its plan,
                        // segment and assignments in place after this empty result.
                        OfferwallSdk.setProviderPlan(emptyList())
                        OfferwallSdk.setLastResolvedSegment(null)
                        OfferwallSdk.clearLastExperimentAssignments()
                        Log.w("OfferwallSDK", "No active providers found in the response")
                        OfferwallSdk.emitEvent(
                            "config_error",
                            "SDK",
                            payload = mapOf(
                                "error" to "No active providers found in the response",
                                "source" to sourceDescription
                            )
                        )
                        callback.onError("No active providers found in the response")
                    }
                } else {
                    OfferwallSdk.setProviderPlan(emptyList())
                    OfferwallSdk.setLastResolvedSegment(null)
                    OfferwallSdk.clearLastExperimentAssignments()
                    Log.w("OfferwallSDK", "No configurations found in response")
                    OfferwallSdk.emitEvent(
                        "config_error",
                        "SDK",
                        payload = mapOf(
                            "error" to "No configurations found in response",
                            "source" to sourceDescription
                        )
                    )
                    callback.onError("No configurations found in response")
                }
            }

            is ConfigFetchResult.Failure -> {
                // All sources failed
                OfferwallSdk.setProviderPlan(emptyList())
                OfferwallSdk.setLastResolvedSegment(null)
                OfferwallSdk.clearLastExperimentAssignments()

                // The same error text goes to the event payload and to onError.
                val errorMessage = result.error
                Log.e("OfferwallSDK", "Config fetch failed: $errorMessage")

                OfferwallSdk.emitEvent(
                    "config_error",
                    "SDK",
                    payload = mapOf(
                        "error" to errorMessage,
                        "fallback_available" to result.fallbackAvailable
                    )
                )
                callback.onError(errorMessage)
            }
        }
    }
}
