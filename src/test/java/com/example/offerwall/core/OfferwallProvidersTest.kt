/*
 * Tests offerwall providers built the way the SDK builds them: a registry adapter makes a
 * provider, which is wrapped in LegacyProviderAdapter. A listener appends every callback to events
 * in order. initAsync runs the suspending init on the main dispatcher and idles the looper so it
 * finishes in place. show starts the provider's activity, and the test builds that activity from
 * the started intent and clicks its content to finish an offer. Tests then compare the event
 * order, which differs per provider.
 */
package com.example.offerwall.core

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.example.offerwallsdk.OfferwallListener
import com.example.offerwallsdk.model.NorroViaBlock
import com.example.offerwallsdk.model.OfferwallConfig
import com.example.offerwallsdk.model.PlaytimeBlock
import com.example.offerwallsdk.model.TapjoyBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfferwallProvidersTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val listener = object : OfferwallListener {
        override fun onInitialized() { events += "initialized" }
        override fun onInitializationFailed(message: String) { events += "initFailed" }
        override fun onShow() { events += "show" }
        override fun onClose() { events += "close" }
        override fun onShowFailed(message: String) { events += "showFailed" }
        override fun onRewarded(provider: String, currency: String, amount: Int) { events += "reward:$provider:$currency:$amount" }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only the block for the provider under test is filled; the others stay null.
     */
    private fun config(key: String, tapjoy: TapjoyBlock? = null, playtime: PlaytimeBlock? = null, norroVia: NorroViaBlock? = null) =
        OfferwallConfig(provider = key, placement = "main", userId = "user-1", xifa = "xifa-1", gdprConsent = true,
            ccpaOptOut = false, tapjoy = tapjoy, playtime = playtime, dt = null, ayet = null, xsolla = null, tyrads = null,
            norroVia = norroVia)

    /** As OfferwallSdk builds a provider for a plan key: registry adapter → provider → LegacyProviderAdapter. */
    private fun provider(key: String) = LegacyProviderAdapter(ProviderRegistry.getAdapter(key)!!.createProvider())

    private fun initAsync(p: LegacyProviderAdapter, c: OfferwallConfig): Boolean? {
        var result: Boolean? = null
        // Under Robolectric the main dispatcher runs on the paused main looper, so the launch only
        // runs at idle(); result stays null if init is still suspended after that.
        CoroutineScope(Dispatchers.Main).launch { result = p.initializeAsync(app, c, listener) }
        idle()
        return result
    }

    /**
     * In these offerwall activities, clicking the first content child completes an offer.
     */
    private fun completeOffer(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()

    @Test
    fun registryFindsEveryFactoryUnderItsKeys() {
        assertEquals(listOf("NorroVia", "Playtime", "Tapjoy"), ProviderRegistry.getAllAdapters().map { it.getProviderName() }.sorted())
        assertEquals("NorroVia", ProviderRegistry.getAdapter("my-chips")!!.getProviderName())
        // Keys other than the provider name resolve too: "my-chips" gives NorroVia and "Adjoe"
        // gives Playtime; tests below look keys up in both lower and upper case.
        assertEquals("Playtime", ProviderRegistry.getAdapter("Adjoe")!!.getProviderName())
        assertFalse(ProviderRegistry.hasAdapter("XSOLLA"))
    }

    @Test
    fun tapjoyInitialisesShowsRewardsAndCloses() {
        val tapjoy = provider("tapjoy")
        assertEquals(true, initAsync(tapjoy, config("TAPJOY", tapjoy = TapjoyBlock(sdkKey = "sdk-key", placementId = "offerwall"))))
        assertTrue(tapjoy.isInitialized && tapjoy.hasAvailableContent())

        tapjoy.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        idle()
        // Tapjoy starts its wall from the application, so the intent is taken from the application
        // shadow rather than the host.
        val wall = Robolectric.buildActivity(com.tapjoy.StandInOfferwallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        completeOffer(wall.get())
        // Destroying the wall is what produces close, after the reward.
        wall.destroy()
        idle()
        assertEquals(listOf("initialized", "show", "reward:Tapjoy:Coins:100", "close"), events)
    }

    @Test
    fun tapjoyWithRejectedKeyReportsInitFailureAfterEveryEndpoint() {
        val tapjoy = provider("TAPJOY")
        // An empty sdkKey fails init with a single initFailed event.
        assertEquals(false, initAsync(tapjoy, config("TAPJOY", tapjoy = TapjoyBlock(sdkKey = "", placementId = "offerwall"))))
        assertEquals(listOf("initFailed"), events)
        assertFalse(tapjoy.isInitialized)
    }

    @Test
    fun norroViaRewardArrivesThroughCheckRewardOnResume() {
        val norroVia = provider("NORROVIA")
        assertEquals(true, initAsync(norroVia, config("NORROVIA", norroVia = NorroViaBlock(apiKey = "api-key", adUnitId = "unit-1"))))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        norroVia.show(host)
        val wall = Robolectric.buildActivity(io.norrovia.offerwall.StandInOfferwallActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        completeOffer(wall.get())
        // NorroVia reports close first; the reward only arrives when the host resumes and the
        // adapter checks for it.
        norroVia.onResume(host)
        idle()
        assertEquals(listOf("initialized", "show", "close", "reward:norrovia:Chips:50"), events)
    }

    @Test
    fun playtimeOpensCatalogAndReportsCloseOnPause() {
        val playtime = provider("PLAYTIME")
        assertEquals(true, initAsync(playtime, config("PLAYTIME", playtime = PlaytimeBlock(sdkHash = "hash"))))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        playtime.show(host)
        assertEquals(io.adjoe.sdk.StandInCatalogActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // Playtime reports close when the host pauses, and its content stays available.
        playtime.onPause(host)
        assertEquals(listOf("initialized", "show", "close"), events)
        assertTrue(playtime.hasAvailableContent())
    }
}
