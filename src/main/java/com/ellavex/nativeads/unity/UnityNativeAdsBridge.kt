package com.ellavex.nativeads.unity

import android.content.Context
import android.util.Log
import com.ellavex.nativeads.NativeAdsManager
import com.ellavex.nativeads.models.NativeAd
import com.ellavex.nativeads.models.NativeAdsError
import com.ellavex.nativeads.models.NativeAdsListener
import com.ellavex.nativeads.models.NativeAssetHelper
import java.lang.reflect.Method
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unity Bridge for Native Ads SDK
 *
 * This class provides a Unity-friendly interface to the Native Ads SDK.
 * It handles JSON serialization/deserialization and callback patterns suitable for Unity C# integration.
 */
object UnityNativeAdsBridge {
    private const val TAG = "UnityNativeAdsBridge"

    /**
     * All bridge state is process-wide. Only one ad is held at a time, and each load replaces it.
     */
    private var manager: NativeAdsManager? = null
    private var unityCallbackGameObject: String? = null
    private var currentAd: NativeAd? = null

    /**
     * Resolved by reflection so this code loads without Unity classes. Outside a Unity player this
     * is null and every send is skipped.
     */
    private val unityPlayerClass: Class<*>? by lazy {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    /**
     * Static method taking (gameObject, methodName, message), so it is invoked with a null
     * receiver.
     */
    private val unitySendMessageMethod: Method? by lazy {
        try {
            unityPlayerClass?.getMethod("UnitySendMessage", String::class.java, String::class.java, String::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * by lazy caches its first result, including null. If this is first read before an activity
     * exists, it stays null for the life of the process.
     */
    private val unityActivity: Context? by lazy {
        try {
            val field = unityPlayerClass?.getField("currentActivity")
            val activity = field?.get(null)
            activity as? Context
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Initialize the Native Ads SDK
     * @param gameObjectName Name of the GameObject that will receive callbacks
     * @param appId Your app ID
     */
    @JvmStatic
    fun initialize(gameObjectName: String, appId: String) {
        Log.d(TAG, "initialize: gameObject=$gameObjectName, appId=$appId")

        // Stored before the try so the failure message can still reach Unity.
        unityCallbackGameObject = gameObjectName

        try {
            // A missing context is thrown so it is reported through
            // OnNativeAdsInitializationFailed.
            val context = appContext ?: throw IllegalStateException("Unity context not available")

            manager = NativeAdsManager.initialize(context, appId)
            manager?.listener = nativeAdsListener

            sendMessageToUnity("OnNativeAdsInitialized", "")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing Native Ads", e)
            sendMessageToUnity("OnNativeAdsInitializationFailed", e.message ?: "Unknown error")
        }
    }

    /**
     * Request a native ad
     * @param placementName Placement name for this format
     * @param adSpaceId Custom identifier for ad positioning (optional, can be null or empty)
     * @param userId User identifier (optional, can be null or empty)
     * @param segmentIdsJson JSON array of segment IDs (optional, can be null)
     */
    @JvmStatic
    fun requestAd(placementName: String?, adSpaceId: String?, userId: String?, segmentIdsJson: String?) {
        Log.d(TAG, "requestAd: placement=$placementName, adSpace=$adSpaceId")

        val currentManager = manager ?: run {
            // Same JSON shape as onAdError, so Unity can parse both error paths the same way.
            sendMessageToUnity("OnNativeAdError", """{"error":"Native Ads not initialized","type":"ConfigurationError"}""")
            return
        }

        // Parse segmentIds from JSON if provided
        val segmentIds = segmentIdsJson?.takeIf { it.isNotBlank() }?.let { json ->
            parseJsonArray(json) ?: run {
                sendMessageToUnity("OnNativeAdError", """{"error":"Invalid segment IDs JSON","type":"ConfigurationError"}""")
                return
            }
        }

        currentManager.requestAd(
            placementName = if (placementName.isNullOrBlank()) null else placementName,
            adSpaceId = if (adSpaceId.isNullOrBlank()) null else adSpaceId,
            userId = if (userId.isNullOrBlank()) null else userId,
            segmentIds = segmentIds,
        ) { result ->
            // Results are delivered via listener, not callback here
        }
    }

    /**
     * Track impression for the current ad
     * Call this when the ad view becomes visible
     */
    @JvmStatic
    fun trackImpression() {
        val ad = currentAd ?: run {
            Log.w(TAG, "trackImpression: no current ad")
            return
        }

        manager?.trackImpression(ad)
    }

    /**
     * Track impression for a specific ad ID
     * @param adId Ad ID to track impression for
     */
    @JvmStatic
    fun trackImpressionForAd(adId: String) {
        val ad = currentAd
        // Only the most recently loaded ad can be matched. IDs of ads it replaced are ignored.
        if (ad == null || ad.adId != adId) {
            Log.w(TAG, "trackImpressionForAd: ad not found or mismatch")
            return
        }

        manager?.trackImpression(ad)
    }

    /**
     * Handle ad click
     */
    @JvmStatic
    fun handleClick() {
        val ad = currentAd ?: run {
            Log.w(TAG, "handleClick: no current ad")
            return
        }

        val context = appContext ?: run {
            Log.w(TAG, "handleClick: no context available")
            return
        }

        manager?.handleClick(context, ad)
    }

    /**
     * Track video progress for current ad
     * @param progressPercent Video progress percentage (0-100)
     */
    @JvmStatic
    fun trackVideoProgress(progressPercent: Int) {
        val ad = currentAd ?: run {
            Log.w(TAG, "trackVideoProgress: no current ad")
            return
        }

        manager?.trackVideoProgress(ad, progressPercent)
    }

    /**
     * Get asset value for the current ad
     * @param assetType Asset type to retrieve
     * @return Asset value as a string, or null if not found
     */
    @JvmStatic
    fun getAssetValue(assetType: String): String? {
        val ad = currentAd ?: return null
        return NativeAssetHelper.getAssetValue(ad.assets, assetType)
    }

    /**
     * Get asset URL for the current ad
     * @param assetType Asset type to retrieve
     * @return Asset URL as a string, or null if not found
     */
    @JvmStatic
    fun getAssetUrl(assetType: String): String? {
        val ad = currentAd ?: return null
        return NativeAssetHelper.getAssetUrl(ad.assets, assetType)
    }

    /**
     * Get the current ad data as JSON
     * @return JSON string of current ad, or null if no ad loaded
     */
    @JvmStatic
    fun getCurrentAdJson(): String? {
        val ad = currentAd ?: return null
        return nativeAdToJson(ad)
    }

    /**
     * Get the click URL for the current ad
     */
    @JvmStatic
    fun getClickUrl(): String? {
        return currentAd?.clickUrl
    }

    /**
     * Get deeplink URL for the current ad
     */
    @JvmStatic
    fun getDeeplinkUrl(): String? {
        return currentAd?.deeplinkUrl
    }

    /**
     * Check if current ad has loaded
     */
    @JvmStatic
    fun hasAdLoaded(): Boolean {
        return currentAd != null
    }

    /**
     * Clear current ad data
     * Call this when the ad view is destroyed or removed
     */
    @JvmStatic
    fun clearCurrentAd() {
        // Viewability is stopped before the reference is dropped, because the impression ID is
        // only reachable through the ad.
        currentAd?.let { ad ->
            manager?.stopViewabilityTracking(ad.impressionId)
        }
        currentAd = null
    }

    /**
     * Destroy the bridge and release resources
     */
    @JvmStatic
    fun destroy() {
        Log.d(TAG, "destroy")
        // After this, sends are skipped and calls that need the manager do nothing until
        // initialize runs again.
        manager?.destroy()
        manager = null
        currentAd = null
        unityCallbackGameObject = null
    }

    // =========================================================================
    // Private Helper Methods
    // =========================================================================

    private val appContext: Context? by lazy {
        // Uses the application context, so the bridge does not hold the Unity activity. Like
        // unityActivity, it is computed once.
        unityActivity?.applicationContext
    }

    private val nativeAdsListener = object : NativeAdsListener {
        override fun onAdLoaded(nativeAd: NativeAd) {
            Log.d(TAG, "onAdLoaded: adId=${nativeAd.adId}")
            // Replaces any previous ad without stopping its viewability tracking.
            currentAd = nativeAd

            // Send full ad data as JSON to Unity
            val json = nativeAdToJson(nativeAd)
            sendMessageToUnity("OnNativeAdLoaded", json)
        }

        override fun onAdError(error: NativeAdsError) {
            Log.e(TAG, "onAdError: ${error.message}")
            val errorJson = JSONObject().apply {
                put("error", error.message ?: "Unknown error")
                // The type is the error's Kotlin class name, for example ConfigurationError.
                put("type", error::class.simpleName)
            }.toString()
            sendMessageToUnity("OnNativeAdError", errorJson)
        }

        override fun onAdImpressionTracked(adId: String) {
            Log.d(TAG, "onAdImpressionTracked: $adId")
            sendMessageToUnity("OnNativeAdImpressionTracked", adId)
        }

        override fun onAdViewableTracked(adId: String) {
            Log.d(TAG, "onAdViewableTracked: $adId")
            sendMessageToUnity("OnNativeAdViewableTracked", adId)
        }

        override fun onAdClicked(adId: String) {
            Log.d(TAG, "onAdClicked: $adId")
            sendMessageToUnity("OnNativeAdClicked", adId)
        }
    }

    private fun nativeAdToJson(ad: NativeAd): String {
        return JSONObject().apply {
            put("adId", ad.adId)
            put("campaignId", ad.campaignId)
            put("impressionId", ad.impressionId)
            put("clickUrl", ad.clickUrl)
            // JSONObject.NULL keeps the key present as JSON null. A plain null would remove the
            // key.
            put("deeplinkUrl", ad.deeplinkUrl ?: JSONObject.NULL)
            put("fallbackUrl", ad.fallbackUrl ?: JSONObject.NULL)
            put("advertiserName", ad.advertiserName ?: JSONObject.NULL)
            put("advertiserIcon", ad.advertiserIcon ?: JSONObject.NULL)

            // Serialize assets
            val assetsArray = JSONArray()
            ad.assets.forEach { asset ->
                assetsArray.put(JSONObject().apply {
                    put("type", asset.type)
                    put("value", asset.value ?: JSONObject.NULL)
                    put("url", asset.url ?: JSONObject.NULL)
                    put("urlValue", asset.urlValue ?: JSONObject.NULL)
                    put("width", asset.width ?: JSONObject.NULL)
                    put("height", asset.height ?: JSONObject.NULL)
                    put("number", asset.number ?: JSONObject.NULL)
                    put("videoDurationMs", asset.videoDurationMs ?: JSONObject.NULL)
                    put("videoMimeType", asset.videoMimeType ?: JSONObject.NULL)
                })
            }
            put("assets", assetsArray)

            // Serialize event trackers
            put("eventTrackers", JSONObject().apply {
                put("impression", ad.eventTrackers.impression ?: JSONObject.NULL)
                put("viewable", ad.eventTrackers.viewable ?: JSONObject.NULL)
                put("click", ad.eventTrackers.click ?: JSONObject.NULL)
                put("videoStart", ad.eventTrackers.videoStart ?: JSONObject.NULL)
                put("video25", ad.eventTrackers.video25 ?: JSONObject.NULL)
                put("video50", ad.eventTrackers.video50 ?: JSONObject.NULL)
                put("video75", ad.eventTrackers.video75 ?: JSONObject.NULL)
                put("videoComplete", ad.eventTrackers.videoComplete ?: JSONObject.NULL)
            })
        }.toString()
    }

    private fun parseJsonArray(json: String): List<String>? {
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun sendMessageToUnity(method: String, data: String) {
        val gameObject = unityCallbackGameObject

        // Without a registered GameObject the message is dropped, so callbacks fired before
        // initialize are lost.
        if (gameObject.isNullOrEmpty()) {
            Log.w(TAG, "Cannot send message '$method': no Unity GameObject configured")
            return
        }

        try {
            // Invoked only when the Unity method was resolved. Otherwise nothing is delivered.
            unitySendMessageMethod?.invoke(null, gameObject, method, data)
            Log.d(TAG, "Sent message to Unity: $method")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending message to Unity: $method", e)
        }
    }
}
