/*
 * Loads native ads from a remote service, reports their tracking events and opens an ad's
 * destination when it is clicked. `initialize` creates a manager. `requestAd` builds a
 * `NativeAdRequest`, filling in user and fingerprint values from `OfferwallSdk` through reflection
 * when that class is present. It sends the request through `NativeAdsClient` and turns failure
 * responses into `NativeAdsError` types. The callback overload runs the suspend version on an IO
 * scope and reports results on the main thread. Tracking requests are fire-and-forget launches on
 * the same scope. Viewability trackers are kept per impression ID, and video milestones are
 * deduplicated in memory. `destroy` stops all trackers and cancels the scope.
 */
package com.ellavex.nativeads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import com.ellavex.nativeads.internal.NativeAdsClient
import com.ellavex.nativeads.models.NativeAd
import com.ellavex.nativeads.models.NativeAdRequest
import com.ellavex.nativeads.models.NativeAdsError
import com.ellavex.nativeads.models.NativeAdsListener
import com.ellavex.nativeads.models.NativeEventType
import com.ellavex.nativeads.tracking.ViewabilityTracker
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main entry point for the Native Ads SDK
 */
class NativeAdsManager private constructor(
    private val context: Context,
    private val appId: String,
    private val baseUrl: String = System.getProperty("ellavex.nativeads.url")?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: "https://nativeads-api.example/functions/v1"
) {
    // The same `baseUrl` is also used directly by `trackVideoEvent` to build video event URLs.
    private val client = NativeAdsClient(baseUrl)
    // `SupervisorJob` keeps one failed launch from cancelling the scope or sibling launches, and
    // `Dispatchers.IO` suits the blocking network calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Keyed by `impressionId`, so each impression has at most one tracker registered here.
    private val activeTrackers = ConcurrentHashMap<String, ViewabilityTracker>()

    // Listener for ad events
    var listener: NativeAdsListener? = null

    // Track video milestones (to prevent duplicates)
    private val trackedVideoEvents = mutableSetOf<String>()

    companion object {
        private const val TAG = "NativeAdsManager"

        /**
         * Initialize the SDK with application context and app ID
         */
        @JvmStatic
        fun initialize(
            context: Context,
            appId: String
        ): NativeAdsManager {
            // Each call returns a new instance holding the application context, so the manager
            // does not keep an Activity alive.
            return NativeAdsManager(context.applicationContext, appId)
        }
    }

    /**
     * Request a native ad
     */
    suspend fun requestAd(
        placementName: String? = null,
        adSpaceId: String? = null,
        userId: String? = null,
        segmentIds: List<String>? = null
    ): NativeAd {
        // An explicit `userId` wins; otherwise the reflection lookup is used, which may yield
        // null.
        val effectiveUserId = userId ?: getUserId()
        val request = NativeAdRequest(
            appId = appId,
            placementName = placementName,
            adSpaceId = adSpaceId,
            userId = effectiveUserId,
            deviceFingerprint = getDeviceFingerprint(),
            country = getCountryCode(),
            platform = "android",
            segmentIds = segmentIds
        )

        val response = client.fetchAd(request)

        if (!response.success) {
            // Errors are matched by exact text: "No eligible campaigns" gives `NoFill`, and any
            // other text gives `ConfigurationError`, using "Unknown error" when the error is null.
            throw when (response.error) {
                "No eligible campaigns" -> NativeAdsError.NoFill()
                "Native Ads not enabled for this app" -> NativeAdsError.NotEnabled()
                else -> NativeAdsError.ConfigurationError(response.error ?: "Unknown error")
            }
        }

        // A response marked successful but carrying no ad is still treated as a failure.
        val ad = response.ad ?: throw NativeAdsError.InvalidResponse("No ad in successful response")

        return ad
    }

    /**
     * Request a native ad with callback
     */
    fun requestAd(
        placementName: String? = null,
        adSpaceId: String? = null,
        userId: String? = null,
        segmentIds: List<String>? = null,
        callback: (Result<NativeAd>) -> Unit = {}
    ) {
        // `NativeAdsError` instances reach the caller unchanged, while any other exception is
        // wrapped as `NetworkError`.
        scope.launch {
            try {
                val ad = requestAd(placementName, adSpaceId, userId, segmentIds)
                // The callback runs before the listener, and both run on the main thread.
                withContext(Dispatchers.Main) {
                    callback(Result.success(ad))
                    listener?.onAdLoaded(ad)
                }
            } catch (e: NativeAdsError) {
                withContext(Dispatchers.Main) {
                    callback(Result.failure(e))
                    listener?.onAdError(e)
                }
            } catch (e: Exception) {
                val error = NativeAdsError.NetworkError("Failed to request ad", e)
                withContext(Dispatchers.Main) {
                    callback(Result.failure(error))
                    listener?.onAdError(error)
                }
            }
        }
    }

    /**
     * Track impression event
     */
    fun trackImpression(ad: NativeAd) {
        // The request is only launched here, so the listener hears of the impression before the
        // server does; repeated calls send repeated impressions, as nothing deduplicates them.
        trackEvent(ad, NativeEventType.IMPRESSION)
        listener?.onAdImpressionTracked(ad.adId)
    }

    /**
     * Start viewability tracking for an ad
     */
    fun startViewabilityTracking(adView: View, ad: NativeAd) {
        // Stop any existing tracker
        stopViewabilityTracking(ad.impressionId)

        // Create new tracker
        val tracker = ViewabilityTracker(adView, ad) { eventType ->
            when (eventType) {
                // Only `VIEWABLE` from the tracker leads to a request and a listener call; other
                // event types are ignored.
                NativeEventType.VIEWABLE -> {
                    trackEvent(ad, NativeEventType.VIEWABLE)
                    listener?.onAdViewableTracked(ad.adId)
                }
                else -> {}
            }
        }

        // Stopping first ensures a replaced tracker for the same impression is not left running
        // unreferenced.
        activeTrackers[ad.impressionId] = tracker
        tracker.startTracking()
    }

    /**
     * Stop viewability tracking
     */
    fun stopViewabilityTracking(impressionId: String) {
        // An unknown ID is a no-op, because `remove` returns null.
        activeTrackers.remove(impressionId)?.stopTracking()
    }

    /**
     * Handle ad click with Advanced URL Strategy
     */
    fun handleClick(context: Context, ad: NativeAd) {
        // Track click event
        trackEvent(ad, NativeEventType.CLICK)
        listener?.onAdClicked(ad.adId)

        // Advanced URL Strategy: deeplink -> click_url -> fallback_url
        handleUrlNavigation(context, ad)
    }

    /**
     * Track video progress milestone
     */
    fun trackVideoProgress(ad: NativeAd, progressPercent: Int) {
        // Picks the highest milestone reached, so 60 gives `VIDEO_50`. A jump from 10 to 80 sends
        // `VIDEO_START` then `VIDEO_75`, and 25 and 50 are never sent. Values of 0 or below send
        // nothing.
        val eventType = when {
            progressPercent >= 100 -> NativeEventType.VIDEO_COMPLETE
            progressPercent >= 75 -> NativeEventType.VIDEO_75
            progressPercent >= 50 -> NativeEventType.VIDEO_50
            progressPercent >= 25 -> NativeEventType.VIDEO_25
            progressPercent >= 1 -> NativeEventType.VIDEO_START
            else -> return
        }

        trackVideoEvent(ad, eventType)
    }

    /**
     * Clean up resources
     */
    fun destroy() {
        // Trackers are stopped before the scope is cancelled, and cancelling the scope also drops
        // pending tracking requests.
        activeTrackers.values.forEach { it.stopTracking() }
        activeTrackers.clear()
        scope.cancel()
    }

    // Private helper methods

    private fun trackEvent(ad: NativeAd, eventType: NativeEventType) {
        // Only these three types have URLs on the ad; other types, or a null URL, send nothing.
        val trackerUrl = when (eventType) {
            NativeEventType.IMPRESSION -> ad.eventTrackers.impression
            NativeEventType.VIEWABLE -> ad.eventTrackers.viewable
            NativeEventType.CLICK -> ad.eventTrackers.click
            else -> null
        }

        if (trackerUrl != null) {
            scope.launch {
                try {
                    client.trackEvent(trackerUrl)
                } catch (e: Exception) {
                    // Failures are only logged and are not retried.
                    Log.w(TAG, "Failed to track event $eventType", e)
                }
            }
        }
    }

    private fun trackVideoEvent(ad: NativeAd, eventType: NativeEventType) {
        // The key combines impression and milestone, so `VIDEO_25` for two different impressions
        // is tracked twice. Nothing in this class ever removes keys.
        val eventKey = "${ad.impressionId}_${eventType.value}"

        // Avoid duplicate tracking
        if (eventKey in trackedVideoEvents) return

        // The key is recorded before the request runs, so a failed send is not retried by a later
        // call for the same milestone.
        trackedVideoEvents.add(eventKey)

        // Build video event URL
        val trackerUrl = "${baseUrl}/track-native-event?t=${eventType.value}&i=${ad.impressionId}&c=${ad.campaignId}"

        scope.launch {
            try {
                client.trackEvent(trackerUrl)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to track video event $eventType", e)
            }
        }
    }

    /**
     * Advanced URL Strategy Implementation
     * Priority: deeplink -> click_url -> fallback_url
     */
    private fun handleUrlNavigation(context: Context, ad: NativeAd) {
        // 1. Try Deeplink first (opens app directly if installed)
        if (ad.deeplinkUrl != null) {
            // The deeplink is used only when some activity resolves it; otherwise, or if it
            // throws, flow falls through to the click URL.
            try {
                val deeplinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.deeplinkUrl))
                // `FLAG_ACTIVITY_NEW_TASK` is needed when `startActivity` is called from a
                // non-Activity context.
                deeplinkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (deeplinkIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(deeplinkIntent)
                    return // Success! Don't go further
                }
            } catch (e: Exception) {
                Log.d(TAG, "Deeplink failed, trying click_url", e)
            }
        }

        // 2. Try click_url
        try {
            // There is no resolve check here, so a missing handler shows up as an exception and
            // leads to the fallback.
            val clickIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl))
            clickIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(clickIntent)
            return // Success
        } catch (e: Exception) {
            Log.d(TAG, "Click URL failed, trying fallback", e)
        }

        // 3. Last resort: fallback URL
        if (ad.fallbackUrl != null) {
            try {
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.fallbackUrl))
                fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(fallbackIntent)
            } catch (e: Exception) {
                // When every option fails, the failure is only logged and nothing is thrown to the
                // caller.
                Log.e(TAG, "All URLs failed", e)
            }
        }
    }

    private fun getCountryCode(): String {
        // Uses the first configured locale; its country can be an empty string when that locale
        // has no region.
        return context.resources.configuration.locales[0].country
    }

    // Every failure path returns an empty string, never null.
    private fun getDeviceFingerprint(): String {
        // Device fingerprinting is optional for native ads
        return try {
            // Try to get the fingerprint from OfferwallSdk via reflection (if available)
            val offerwallSdkClass = Class.forName("com.example.offerwallsdk.OfferwallSdk")
            val instanceField = offerwallSdkClass.getDeclaredField("INSTANCE")
            instanceField.isAccessible = true
            val sdkInstance = instanceField.get(null)

            // The function is internal, so its JVM name carries a "$<module>" suffix.
            val getFingerprintMethod = offerwallSdkClass.declaredMethods.firstOrNull {
                // The first declared method whose base name matches and that takes exactly one
                // `Context` is used. If none matches, the `NoSuchMethodException` below returns ""
                // without logging.
                it.name.substringBefore('$') == "getDeviceFingerprintV1" && it.parameterTypes.contentEquals(arrayOf(Context::class.java))
            } ?: throw NoSuchMethodException("getDeviceFingerprintV1")
            getFingerprintMethod.isAccessible = true
            // A null or non-String result also becomes an empty string.
            getFingerprintMethod.invoke(sdkInstance, context) as? String ?: ""
        } catch (e: NoSuchMethodException) {
            // DeviceFingerprint not available
            ""
        } catch (e: Exception) {
            // OfferwallSdk not available, that's fine - device fingerprinting is optional
            Log.d(TAG, "Device fingerprint not available (optional)", e)
            ""
        }
    }

    // Returns null when the class is absent or both lookups give nothing usable.
    private fun getUserId(): String? {
        // Try to get userId from OfferwallSdk via reflection (if available)
        return try {
            val offerwallSdkClass = Class.forName("com.example.offerwallsdk.OfferwallSdk")
            val instanceField = offerwallSdkClass.getDeclaredField("INSTANCE")
            instanceField.isAccessible = true
            val sdkInstance = instanceField.get(null)

            val getUserIdMethod = offerwallSdkClass.getDeclaredMethod("getPublisherUserId")
            getUserIdMethod.isAccessible = true
            val userId = getUserIdMethod.invoke(sdkInstance) as? String

            // A null or blank publisher ID falls through to `getXifa` instead of being returned.
            if (!userId.isNullOrBlank()) return userId

            // Fallback: try to get xifa (Android Advertising ID) as device user
            val getXifaMethod = offerwallSdkClass.getDeclaredMethod("getXifa", Context::class.java)
            getXifaMethod.isAccessible = true
            // This may still be null, and `requestAd` then sends a null `userId`.
            getXifaMethod.invoke(sdkInstance, context) as? String
        } catch (e: Exception) {
            // Unlike the fingerprint lookup, a missing `OfferwallSdk` class is logged here as a
            // warning.
            Log.w(TAG, "Failed to get user ID from core", e)
            null
        }
    }
}
