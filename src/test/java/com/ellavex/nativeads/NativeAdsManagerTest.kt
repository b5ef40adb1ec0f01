/*
 * Tests NativeAdsManager against a local BackendServer whose base URL goes into a system property
 * before the manager is created. The listener records viewable and click callbacks. tracked()
 * reports which tracker calls the backend received. Tracker calls arrive asynchronously, so tests
 * wait for them with waitFor, which keeps the main looper running.
 */
package com.ellavex.nativeads

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.ellavex.nativeads.models.NativeAdsListener
import com.example.backend.BackendServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
    private val backend = BackendServer.fromFile()
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var manager: NativeAdsManager

    /** The type of each tracker call the backend received, e.g. "click". */
    private fun tracked() = backend.nativeEvents.map { it["t"] }

    @Before
    fun setUp() {
        System.setProperty("ellavex.nativeads.url", backend.start().baseUrl)
        manager = NativeAdsManager.initialize(app, "com.solvevik.bloodhonor")
        manager.listener = object : NativeAdsListener {
            override fun onAdViewableTracked(adId: String) { events += "viewable:$adId" }
            override fun onAdClicked(adId: String) { events += "click:$adId" }
        }
    }

    @After
    fun tearDown() {
        // Teardown runs in reverse of setUp: the manager is destroyed before its backend property
        // is cleared and the server stops.
        manager.destroy()
        System.clearProperty("ellavex.nativeads.url")
        backend.stop()
    }

    private fun ad() = runBlocking { manager.requestAd(placementName = "shop") }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            // check throws after 5 s, and the message carries what was tracked and heard so far.
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; tracked=${tracked()} events=$events" }
            Thread.sleep(10)
        }
    }

    @Test
    fun viewableAfterHalfVisibleForOneSecond() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        // A 200 by 200 layout gives the view an area that can be half visible.
        activity.setContentView(view, ViewGroup.LayoutParams(200, 200))
        val ad = ad()
        val started = System.currentTimeMillis()
        manager.startViewabilityTracking(view, ad)

        // The tracker polls every 100 ms on the main looper and times visibility by the wall clock.
        waitFor("viewable") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); events.isNotEmpty() }
        assertTrue(System.currentTimeMillis() - started >= 1000)
        assertEquals(listOf("viewable:ad-gems-pack"), events)
        waitFor("viewable tracker") { "viewable" in tracked() }
    }

    private fun clickOpens(vararg handled: String): Uri? {
        val shadowApp = shadowOf(app)
        // With checkActivities on, starting an activity that nothing handles fails instead of
        // being recorded.
        shadowApp.checkActivities(true)
        for (url in handled) {
            val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "h"; name = "h.A" } }
            // Handlers stay registered for the whole test, so each call adds one more resolvable
            // URL to those added before.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), info)
        }
        manager.handleClick(app, ad())
        return shadowApp.nextStartedActivity?.data
    }

    @Test
    fun clickOpensDeeplinkThenClickUrlThenFallback() {
        // The manager opens the first resolvable URL in its order of preference: with all three
        // resolvable, the third call opens the bloodhonor deeplink, and with two, the click URL
        // beats the plain https one.
        assertEquals("https://ads.example/gems", clickOpens("https://ads.example/gems").toString())
        assertEquals("https://ads.example/click/gems", clickOpens("https://ads.example/click/gems").toString())
        assertEquals("bloodhonor://shop/gems", clickOpens("bloodhonor://shop/gems").toString())
        // Every click is reported to the listener once.
        assertEquals(List(3) { "click:ad-gems-pack" }, events)
        waitFor("click trackers") { tracked().count { it == "click" } == 3 }
    }
}
