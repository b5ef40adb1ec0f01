package com.example.offerwallsdk.unity

import android.provider.Settings
import com.ellavex.nativeads.NativeAdsManager
import com.ellavex.nativeads.models.NativeAdsError
import com.ellavex.nativeads.models.NativeAssetHelper
import com.ellavex.nativeads.unity.UnityNativeAdsBridge
import com.example.offerwallsdk.OfferwallSdk
import com.solvevik.bloodhonor.example.clickNativeAd
import com.solvevik.bloodhonor.example.initializeNativeAds
import com.solvevik.bloodhonor.example.playNativeVideo
import com.solvevik.bloodhonor.example.requestNativeAd
import com.solvevik.bloodhonor.example.showNativeAd
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the secure settings, the activity and the started-intent records these
 * tests read.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdsJobsTest : GameHostJobs() {

    /** The SDK keeps its native-ads manager, which holds the base URL of the backend it was made for. */
    @Before
    fun newManager() = listOf("nativeAdsInstance" to null, "nativeAdsInitialized" to false).forEach { (name, value) ->
        OfferwallSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    @After
    fun destroy() = UnityNativeAdsBridge.destroy()

    /**
     * Each tracker URL the backend builds carries its event type in the t parameter, so this lists
     * the event types received so far.
     */
    private fun tracked() = game.backend.nativeEvents.map { it.getValue("t") }

    /**
     * Returns the class of what the block throws; a block that returns normally fails the test
     * with a NullPointerException at the !!.
     */
    private fun error(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()!!::class

    @Test
    fun sdkNativeAdIsServedTrackedAndClickedOrATypedErrorComes() {
        // Gives the device an Android id before the SDK is configured.
        Settings.Secure.putString(game.activity.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a7c")
        game.setApiKeyAndEnvironment()
        game.fetchConfig()
        val ads = OfferwallSdk.nativeAds() as NativeAdsManager
        val ad = runBlocking { ads.requestAd(placementName = "shop") }
        assertEquals("ad-gems-pack", ad.adId)
        assertEquals("Gem Pack -50%", NativeAssetHelper.getAssetValue(ad.assets, "title"))
        assertTrue(ad.eventTrackers.impression!!.startsWith(game.backend.baseUrl + "/track-native-event?t=impression&i=${ad.impressionId}"))
        // Exactly one get-native-ad request must have reached the backend.
        val sent = game.backend.nativeAdRequests.single()
        assertEquals("com.solvevik.bloodhonor", sent["app_id"].asString)
        // The fingerprint sent must be 64 characters long.
        assertEquals(64, sent["device_fingerprint"].asString.length)

        ads.trackImpression(ad)
        ads.handleClick(game.activity, ad) // no app handles the deeplink: the click URL opens
        assertEquals("https://ads.example/click/gems", shadowOf(game.activity.application).nextStartedActivity.dataString)
        // Tracker calls reach the backend separately from the SDK calls, so this polls until both
        // are recorded.
        game.await(0, 5_000) { tracked().size == 2 }
        // Compared as a set, because the two calls may arrive in either order.
        assertEquals(setOf("impression", "click"), tracked().toSet())

        // The backend answers success false when no ad fits the placement, and the SDK raises this
        // as NoFill.
        assertEquals(NativeAdsError.NoFill::class, error { ads.requestAd(placementName = "nowhere") })
        // While down is set, every route answers 503, which the SDK reports as NetworkError.
        game.backend.down = true
        assertEquals(NativeAdsError.NetworkError::class, error { ads.requestAd(placementName = "shop") })
    }

    @Test
    fun unityGetsTheAdItsImpressionVideoAndClickOrTheErrorType() {
        assertEquals("OnNativeAdsInitialized", game.initializeNativeAds()[1])
        val loaded = game.requestNativeAd("level_end")
        assertEquals("OnNativeAdLoaded", loaded[1])
        assertEquals("ad-arena-trailer", JSONObject(loaded[2]).getString("adId"))
        // The bridge keeps the loaded ad, so its assets can be read without passing the ad back.
        assertEquals("https://ads.example/video/arena.mp4", UnityNativeAdsBridge.getAssetUrl("video"))

        assertEquals(listOf("OnNativeAdImpressionTracked", "ad-arena-trailer"), game.showNativeAd().drop(1))
        game.playNativeVideo(1, 30, 30, 55, 100, 100)
        assertEquals(listOf("OnNativeAdClicked", "ad-arena-trailer"), game.clickNativeAd().drop(1))
        game.await(0, 5_000) { tracked().size == 6 }
        // Sorted, because the six tracker calls arrive in no fixed order.
        assertEquals(listOf("click", "impression", "video_25", "video_50", "video_complete", "video_start"), tracked().sorted())

        assertEquals("NoFill", JSONObject(game.requestNativeAd("nowhere")[2]).getString("type"))
        // The extra argument makes the request fail with ConfigurationError instead of returning
        // an ad.
        assertEquals("ConfigurationError", JSONObject(game.requestNativeAd("level_end", "[broken")[2]).getString("type"))
        // After re-initializing under another app id, the backend finds no enabled native ads for
        // that id, so the request reports NotEnabled.
        game.initializeNativeAds("com.solvevik.bloodhonor.lite")
        assertEquals("NotEnabled", JSONObject(game.requestNativeAd("main_menu")[2]).getString("type"))
    }
}
