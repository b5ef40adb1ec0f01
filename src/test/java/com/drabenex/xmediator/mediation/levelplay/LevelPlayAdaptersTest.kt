/*
 * Drives the LevelPlay mediation adapter under Robolectric through the shared adapters example
 * harness, which logs each adapter's callbacks as text lines under a tag that tests read back with
 * linesOf. The LevelPlay SDK behind the adapters is shared by every adapter the network creates.
 * Each test therefore first re-initialises it through initWith with the feature flags it needs,
 * and only then creates adapters. Assertions compare the logged callback order, SDK readiness
 * flags and the consent values the SDK received, so a change in callback order or wording breaks
 * them.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.example.HAS_USER_CONSENT
import com.drabenex.xmediator.mediation.ironsource.IronSourceSdkInitChecker
import com.drabenex.xmediator.example.IS_CHILD_DIRECTED
import com.drabenex.xmediator.example.newAdaptersExample
import com.ironsource.mediationsdk.IronSource
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AdScreen

@RunWith(RobolectricTestRunner::class)
class LevelPlayAdaptersTest {
    /**
     * JUnit builds a new test-class instance per test method, so each test gets its own harness
     * log and network object.
     */
    private val example = newAdaptersExample()
    private val network = XMediatorLevelPlayMediation()
    /**
     * Per-test settings are merged onto this map with +, so a key given later, such as another
     * app_key, replaces the one here.
     */
    private val init = mapOf("app_key" to "LP-EXAMPLE-KEY")

    /** The core (re)initialises LevelPlay with these settings; they hold until the next init. */
    private fun initWith(settings: Map<String, Any?>) = runBlocking {
        // initialize takes a WeakReference to an activity, so a fully started Robolectric activity
        // is built for every init.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        network.initialize(init + settings, RuntimeEnvironment.getApplication(), WeakReference(activity))
    }

    @Test
    fun `init needs an app key and is not repeated for the same key`() = runBlocking {
        // This key is kept across tests in the same JVM; clearing it makes the first successful
        // init below a real first init rather than a repeat.
        LevelPlayInitializer.lastAppKey = null
        // Without app_key the init is refused and logged as InvalidConfiguration.
        assertFalse(example.initialize("LevelPlay", network, mapOf(HAS_USER_CONSENT to true)))
        assertTrue(example.initialize("LevelPlay", network, init))
        // The same key a second time succeeds without a second initialize; it is logged as
        // isInitialized: true.
        assertTrue(example.initialize("LevelPlay", network, init))
        // A different key after LevelPlay has started is refused and logged as ReInitialization.
        assertFalse(example.initialize("LevelPlay", network, mapOf("app_key" to "OTHER")))
        // ironSource demand-only would start the same SDK: refused once LevelPlay has started it.
        assertEquals(error(AdapterLoadError.ReInitialization), IronSourceSdkInitChecker.checkInit(Any::class.java))
        // One logged line per call above, in call order.
        assertEquals(
            listOf("isInitialized: InvalidConfiguration", "initialize: success", "isInitialized: true", "isInitialized: ReInitialization"),
            example.linesOf("LevelPlay")
        )
    }

    @Test
    fun `legacy interstitial shows for its ad space and reloads after close unless disabled`() = runBlocking {
        initWith(emptyMap())
        // Runs a full legacy cycle: load, show, click and close on the "menu" ad space.
        example.levelPlay(adSpace = "menu")
        val shown = example.linesOf("LevelPlay interstitial")
        assertTrue(shown[0], shown[0].startsWith("onLoaded(AdapterLoadInfo(creativeId=null, networkName=ironSource, extras={reported_ecpm=2.0}"))
        assertEquals(listOf("isReady: true", "onShowed"), shown.subList(1, 3))
        // The revenue is the reported eCPM per thousand impressions: 2.0 / 1000 = 0.002.
        assertTrue(shown[3], shown[3].matches(Regex("onNetworkImpression\\(.*revenue=0.002, .*placement=menu.*")))
        assertEquals(listOf("onClicked", "onDismissed", "destroyed"), shown.drop(4))
        // Reload after close is on by default, so the SDK holds a ready interstitial again.
        assertTrue(IronSource.isInterstitialReady())

        // With reload disabled the same cycle leaves nothing ready.
        initWith(mapOf("adapter_levelplay_reload_fullscreen_disabled" to "true"))
        example.createInterstitial("LevelPlay", network, init)!!.run()
        assertFalse(IronSource.isInterstitialReady())
    }

    @Test
    fun `new API interstitial loads its ad unit and shows`() = runBlocking {
        initWith(mapOf("adapter_levelplay_new_interstitial_api" to "true"))
        // With the new API an interstitial without adunit_id is not created; the harness logs this
        // as "not created: InvalidConfiguration".
        assertTrue(example.createInterstitial("LevelPlay", network, init) == null)
        example.createInterstitial("LevelPlay", network, init + ("adunit_id" to "unit"), "menu")!!.run()
        assertEquals(
            listOf("not created: InvalidConfiguration", "isReady: true", "onShowed", "onClicked", "onDismissed", "destroyed"),
            example.linesOf("LevelPlay interstitial").filterNot { it.startsWith("onLoaded") }
        )
    }

    @Test
    fun `manual rewarded loads above the floor only, and rewards once`() = runBlocking {
        // With the automatic mode disabled, a rewarded ad only loads when asked.
        initWith(mapOf("adapter_levelplay_auto_rewarded_disabled" to "true"))
        // The floor is passed as _pf; at 2.5 no ad clears it and load returns false, while 1.5
        // below loads.
        example.createRewarded("LevelPlay", network, init + ("_pf" to "2.5"))!!.let { assertFalse(it.load()); it.destroy() }
        example.createRewarded("LevelPlay", network, init + ("_pf" to "1.5"))!!
            .run { AdScreen.watchToEnd(); AdScreen.watchToEnd(); AdScreen.close() }
        val rewarded = example.linesOf("LevelPlay rewarded")
        assertEquals("onFailedToLoad(RequestFailed(errorCode=509, reason=null, message=No fill above floor 2.5))", rewarded[0])
        assertEquals(1, rewarded.count { it == "onEarnReward" })
        assertTrue("onDismissed" in rewarded)
    }

    @Test
    fun `automatic rewarded is ready without a request and again after close`() = runBlocking {
        initWith(emptyMap())
        // Automatic mode reports onLoaded first, before any show.
        example.createRewarded("LevelPlay", network, init)!!.run()
        val rewarded = example.linesOf("LevelPlay rewarded")
        assertTrue(rewarded[0].startsWith("onLoaded("))
        assertTrue(listOf("onShowed", "onClicked", "onEarnReward", "onDismissed").all { it in rewarded })
        // After close, the SDK has a rewarded video available again without a new request.
        assertTrue(IronSource.isRewardedVideoAvailable())
    }

    @Test
    fun `banners of both APIs load and report their impression`() = runBlocking {
        // The legacy banner API is forced for the first two banners.
        initWith(mapOf("adapter_levelplay_new_banner_api_disabled" to "true"))
        // A banner that found no fill is not handed to the next adapter, which loads a new one.
        example.banner("Floored", network, init + ("_pf" to "3"))
        assertTrue(example.linesOf("Floored banner")[0].startsWith("onFailedToLoad("))
        example.banner("Legacy", network, init)
        // Empty settings switch back to the new banner API, which needs an adunit_id.
        initWith(emptyMap())
        example.banner("New", network, init + ("adunit_id" to "unit"))
        for (tag in listOf("Legacy banner", "New banner")) {
            assertTrue(tag, example.linesOf(tag)[0].startsWith("onLoaded("))
            assertTrue(tag, example.linesOf(tag).any { it.startsWith("onNetworkImpression(") })
        }
        assertTrue("onClicked" in example.linesOf("New banner"))
        // An older banner destroyed after a newer one took the shared banner over leaves the newer one its clicks.
        initWith(mapOf("adapter_levelplay_new_banner_api_disabled" to "true"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both adapters are created straight from the network, not through the harness, so the
        // test controls the order of load and destroy.
        val (older, newer) = List(2) {
            (network.createBannerAdapter(BannerSize.Phone, init, activity.application, WeakReference(activity)) as Either.Success).value
        }
        newer.showListener = example.showListener("Newer banner")
        older.load(); newer.load()
        older.destroy()
        (newer.view as ViewGroup).getChildAt(0).performClick()
        assertEquals(1, example.linesOf("Newer banner").count { it == "onClicked" })
        newer.destroy()
    }

    @Test
    fun `an impression reaches the live adapters only`() = runBlocking {
        initWith(emptyMap())
        val gone = example.createInterstitial("Gone", network, init)!!
        val live = example.createInterstitial("Live", network, init)!!
        // Both interstitials load before one is destroyed, so the impression below happens while
        // both were registered.
        gone.load(); live.load()
        gone.destroy()
        live.show { AdScreen.close() }
        live.destroy()
        assertFalse(example.linesOf("Gone interstitial").any { it.startsWith("onNetworkImpression") })
        assertTrue(example.linesOf("Live interstitial").any { it.startsWith("onNetworkImpression") })
    }

    @Test
    fun `consent and the test suite are passed on, at init and for each adapter`() = runBlocking {
        // HAS_USER_CONSENT false sets the SDK consent to false; do_not_sell, IS_CHILD_DIRECTED and
        // the test-suite flag become the metadata values checked next.
        initWith(mapOf(HAS_USER_CONSENT to false, "com_drabenex_xmediator_do_not_sell" to true, IS_CHILD_DIRECTED to true,
            "adapter_levelplay_test_suite" to "true"))
        assertEquals(false, IronSource.consent)
        // IS_CHILD_DIRECTED true yields both is_child_directed and is_deviceid_optout as "true";
        // the test suite flag becomes "enable".
        assertEquals(listOf("true", "true", "true", "enable"),
            listOf("do_not_sell", "is_child_directed", "is_deviceid_optout", "is_test_suite").map { IronSource.metaData[it] })
        // Adapter parameters apply consent again: consent turns true and is_deviceid_optout
        // follows IS_CHILD_DIRECTED false.
        example.createInterstitial("LevelPlay", network, mapOf(HAS_USER_CONSENT to true, IS_CHILD_DIRECTED to false))
        assertEquals(true, IronSource.consent)
        assertEquals("false", IronSource.metaData["is_deviceid_optout"])

        // With the consent resolver on, the CMP's Additional Consent string decides.
        RuntimeEnvironment.getApplication().getSharedPreferences("${RuntimeEnvironment.getApplication().packageName}_preferences", Context.MODE_PRIVATE)
            .edit().putString("IABTCF_AddtlConsent", "1~7.42").commit()
        // The resolver gives consent true here although HAS_USER_CONSENT is false.
        example.createRewarded("LevelPlay", network, mapOf(HAS_USER_CONSENT to false, "adapter_consent_resolver" to true, "ac_vendor_id" to "42"))
        assertEquals(true, IronSource.consent)
        // With the resolver off, the passed HAS_USER_CONSENT is used as is.
        example.createRewarded("LevelPlay", network, mapOf(HAS_USER_CONSENT to false, "adapter_consent_resolver" to false))
        assertEquals(false, IronSource.consent)
    }

    @Test
    fun `a failed load is reported as the core's RequestFailed`() = runBlocking {
        initWith(emptyMap())
        example.createInterstitial("LevelPlay", network, init + ("_pf" to "3"))!!.load()
        // The floor string "3" appears as 3.0, so the floor is parsed into a floating-point number
        // before it goes into the message.
        assertEquals(listOf("onFailedToLoad(RequestFailed(errorCode=509, reason=null, message=No fill above floor 3.0))"), example.linesOf("LevelPlay interstitial"))
    }
}
