package com.ellavex.nativeads

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.ellavex.nativeads.models.NativeAd
import com.ellavex.nativeads.models.NativeAdsError
import com.ellavex.nativeads.models.NativeAdsListener
import com.ellavex.nativeads.models.NativeAssetHelper
import com.ellavex.nativeads.unity.UnityNativeAdsBridge
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdsManagerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val hits = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var manager: NativeAdsManager

    private fun adJson() = """{"success":true,"ad":{"ad_id":"ad-1","campaign_id":"c-1","impression_id":"imp-1",
        "assets":[{"asset_type":"title","value":"Blood Honor"},{"asset_type":"video","url":"$base/v.mp4","video_duration_ms":15000}],
        "click_url":"https://click.example/c","deeplink_url":"shop://item/1","fallback_url":"https://fallback.example/f",
        "event_trackers":{"impression":"$base/t/imp","viewable":"$base/t/view","click":"$base/t/click"}}}"""

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                hits += if (ex.requestMethod == "POST") "POST ${ex.requestURI.path} $body" else "${ex.requestURI}"
                val reply = when (if (body.isEmpty()) null else JSONObject(body).optString("placement_name")) {
                    null -> ""
                    "main" -> adJson()
                    "none" -> """{"success":false,"error":"No eligible campaigns"}"""
                    "off" -> """{"success":false,"error":"Native Ads not enabled for this app"}"""
                    else -> null
                }
                val bytes = reply.orEmpty().toByteArray()
                ex.sendResponseHeaders(if (reply == null) 500 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
                ex.close()
            }
            start()
        }
        base = "http://127.0.0.1:${server.address.port}/functions/v1"
        System.setProperty("ellavex.nativeads.url", base)
        manager = NativeAdsManager.initialize(app, "app-1")
        manager.listener = object : NativeAdsListener {
            override fun onAdLoaded(nativeAd: NativeAd) { events += "loaded:${nativeAd.adId}" }
            override fun onAdError(error: NativeAdsError) { events += "error:${error.javaClass.simpleName}" }
            override fun onAdImpressionTracked(adId: String) { events += "impression:$adId" }
            override fun onAdViewableTracked(adId: String) { events += "viewable:$adId" }
            override fun onAdClicked(adId: String) { events += "click:$adId" }
        }
    }

    @After
    fun tearDown() {
        manager.destroy()
        System.clearProperty("ellavex.nativeads.url")
        server.stop(0)
    }

    private fun ad() = runBlocking { manager.requestAd(placementName = "main") }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; hits=$hits events=$events" }
            Thread.sleep(10)
        }
    }

    @Test
    fun requestAdReturnsAdOrTypedError() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        val ad = ad()
        assertEquals("Blood Honor", NativeAssetHelper.getAssetValue(ad.assets, "TITLE"))
        assertEquals(15000L, NativeAssetHelper.getVideoDurationMs(ad.assets))
        assertEquals("$base/t/imp", ad.eventTrackers.impression)
        val sent = JSONObject(hits.single().substringAfter("get-native-ad "))
        assertEquals("/functions/v1/get-native-ad", hits.single().split(' ')[1])
        assertEquals("app-1", sent.getString("app_id"))
        assertEquals("android", sent.getString("platform"))
        assertEquals(64, sent.getString("device_fingerprint").length)

        for ((placement, type) in listOf("none" to NativeAdsError.NoFill::class, "off" to NativeAdsError.NotEnabled::class, "boom" to NativeAdsError.NetworkError::class)) {
            val error = runCatching { runBlocking { manager.requestAd(placementName = placement) } }.exceptionOrNull()
            assertEquals(placement, type, error!!::class)
        }

        manager.requestAd(placementName = "none") { }
        waitFor("listener") { events.isNotEmpty() }
        assertEquals(listOf("error:NoFill"), events)
    }

    @Test
    fun impressionFiresItsTracker() {
        val ad = ad()
        manager.trackImpression(ad)
        assertEquals(listOf("impression:ad-1"), events)
        waitFor("impression tracker") { hits.any { it.endsWith("/t/imp") } }
    }

    @Test
    fun viewableAfterHalfVisibleForOneSecond() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(200, 200))
        val ad = ad()
        val started = System.currentTimeMillis()
        manager.startViewabilityTracking(view, ad)

        // The tracker polls every 100 ms on the main looper and times visibility by the wall clock.
        waitFor("viewable") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); events.isNotEmpty() }
        assertTrue(System.currentTimeMillis() - started >= 1000)
        assertEquals(listOf("viewable:ad-1"), events)
        waitFor("viewable tracker") { hits.any { it.endsWith("/t/view") } }
    }

    private fun clickOpens(vararg handled: String): Uri? {
        val shadowApp = shadowOf(app)
        shadowApp.checkActivities(true)
        for (url in handled) {
            val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "h"; name = "h.A" } }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), info)
        }
        manager.handleClick(app, ad())
        return shadowApp.nextStartedActivity?.data
    }

    @Test
    fun clickOpensDeeplinkThenClickUrlThenFallback() {
        assertEquals("https://fallback.example/f", clickOpens("https://fallback.example/f").toString())
        assertEquals("https://click.example/c", clickOpens("https://click.example/c").toString())
        assertEquals("shop://item/1", clickOpens("shop://item/1").toString())
        assertEquals(listOf("click:ad-1", "click:ad-1", "click:ad-1"), events)
        waitFor("click trackers") { hits.count { it.endsWith("/t/click") } == 3 }
    }

    @Test
    fun videoMilestonesAreSentOncePerImpression() {
        val ad = ad()
        for (percent in listOf(0, 10, 30, 30, 80, 100, 100)) manager.trackVideoProgress(ad, percent)
        val expected = listOf("video_start", "video_25", "video_75", "video_complete")
        waitFor("video events") { hits.count { "track-native-event" in it } == expected.size }
        Thread.sleep(200)
        val sent = hits.filter { "track-native-event" in it }
        assertEquals(expected.toSet(), sent.map { it.substringAfter("t=").substringBefore('&') }.toSet())
        assertTrue(sent.all { it.startsWith("/functions/v1/track-native-event?") && it.endsWith("&i=imp-1&c=c-1") })
        assertEquals(expected.size, sent.size)
    }

    @Test
    fun unityBridgeReportsThroughUnitySendMessage() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.sentMessages.clear()
        UnityNativeAdsBridge.initialize("NativeAds", "app-1")
        UnityNativeAdsBridge.requestAd("main", "", null, """["s1"]""")
        waitFor("unity load") { UnityPlayer.sentMessages.size >= 2 }
        val sent = UnityPlayer.sentMessages.map { "${it[0]}.${it[1]}" }
        assertEquals(listOf("NativeAds.OnNativeAdsInitialized", "NativeAds.OnNativeAdLoaded"), sent)
        assertEquals("ad-1", JSONObject(UnityPlayer.sentMessages[1][2]).getString("adId"))
        assertEquals("s1", JSONObject(hits.first().substringAfter("get-native-ad ")).getJSONArray("segment_ids").getString(0))

        UnityNativeAdsBridge.requestAd("none", null, null, null)
        waitFor("unity error") { UnityPlayer.sentMessages.size >= 3 }
        assertEquals("OnNativeAdError", UnityPlayer.sentMessages[2][1])
        UnityNativeAdsBridge.destroy()
        assertNull(UnityNativeAdsBridge.getClickUrl())
    }
}
