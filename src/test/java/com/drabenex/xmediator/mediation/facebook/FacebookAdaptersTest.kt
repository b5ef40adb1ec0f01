/*
 * Runs the Facebook mediation network and its interstitial, rewarded and banner adapters under
 * Robolectric through the shared adapters example, which records each adapter callback as a log
 * line. Each test that loads ads first calls initialized(), which calls the network's initialize
 * directly and asserts success; the child-directed test skips it because initialize must fail
 * there. The tests then compare the recorded lines for init errors, bid-token payloads, the show
 * flow, rewards and refused shows.
 */
package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.example.IS_CHILD_DIRECTED
import com.drabenex.xmediator.example.newAdaptersExample
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AdScreen

@RunWith(RobolectricTestRunner::class)
class FacebookAdaptersTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh example and network, though
     * the SDK's own state carries over.
     */
    private val example = newAdaptersExample()
    private val network = XMediatorFacebookMediationNetwork()

    // The SDK stays initialised across tests, so each test's network is initialised directly, as
    // the core does on its first isInitialized == false.
    private fun initialized() = runBlocking {
        // WeakReference(null) passes no activity; initialize must still succeed with it.
        val init = network.initialize(mapOf("placement_ids" to "1_2"), RuntimeEnvironment.getApplication(), WeakReference(null))
        assertEquals(Either.Success(Unit), init)
    }

    @Test
    fun `child-directed traffic is refused at init and for every adapter`() = runBlocking {
        val params = mapOf(IS_CHILD_DIRECTED to true, "placement_id" to "1_2")
        val coppa = AdapterLoadError.RequestFailed(100200, "coppa_not_supported", "Is child directed set to true but not supported by the network")
        // initialize is refused with the same coppa error the adapters must report.
        assertEquals(Either.Error(coppa), network.initialize(params, RuntimeEnvironment.getApplication(), WeakReference(null)))
        example.createInterstitial("Facebook", network, params)
        example.createRewarded("Facebook", network, params)
        example.banner("Facebook", network, params)
        // The three creates each log one "not created" line ending in that error, so the count is
        // 3.
        assertEquals(3, example.lines.count { it.endsWith("not created: $coppa") })
    }

    @Test
    fun `interstitial won by a server bid loads, shows, and reports impression, click and dismiss`() = runBlocking {
        initialized()
        // The payload is this install's token followed by ":a1"; the next test uses another prefix
        // to make the load fail.
        val token = example.serverBidToken("Facebook", network)!!
        example.createInterstitial("Facebook", network, mapOf("placement_id" to "1_2", "payload" to "$token:a1"))!!.run()
        assertEquals(
            listOf("isReady: true", "onShowed", "onNetworkImpression", "onClicked", "onDismissed", "destroyed"),
            example.linesOf("Facebook interstitial").drop(1)
        )
    }

    @Test
    fun `a bid payload that was not made from this install's token fails the load`() = runBlocking {
        initialized()
        // The payload does not start with a token from serverBidToken.
        val ad = example.createRewarded("Facebook", network, mapOf("placement_id" to "1_2", "payload" to "other-token:a1"))!!
        assertEquals(false, ad.load())
        // The failed load is the only line logged for the rewarded ad.
        assertEquals(listOf("onFailedToLoad(RequestFailed(errorCode=1102, reason=null, message=null))"), example.linesOf("Facebook rewarded"))
    }

    @Test
    fun `rewarded video gives the reward when it has played to the end`() = runBlocking {
        initialized()
        // The first ad is closed without being watched and the second is watched to the end, so
        // the counts below are two dismisses and one reward.
        example.createRewarded("Facebook", network, mapOf("placement_id" to "1_3"))!!.run { AdScreen.close() }
        example.createRewarded("Facebook", network, mapOf("placement_id" to "1_3"))!!.run { AdScreen.watchToEnd(); AdScreen.close() }
        assertEquals(1, example.linesOf("Facebook rewarded").count { it == "onEarnReward" })
        assertEquals(2, example.linesOf("Facebook rewarded").count { it == "onDismissed" })
    }

    @Test
    fun `banner loads, logs its impression on screen and reports the tap`() = runBlocking {
        initialized()
        example.banner("Facebook", network, mapOf("placement_id" to "1_4"))
        assertEquals(listOf("onNetworkImpression", "user taps the banner", "onClicked", "destroyed"), example.linesOf("Facebook banner").drop(1))
    }

    @Test
    fun `a show the SDK refuses is reported as ShowFailed`() = runBlocking {
        initialized()
        val shown = example.createInterstitial("Facebook", network, mapOf("placement_id" to "1_2"))!!
        val refused = example.createRewarded("Facebook", network, mapOf("placement_id" to "1_3"))!!
        shown.load(); refused.load()
        // The interstitial is shown first and AdScreen.close() comes only after the rewarded show,
        // so that show happens while the interstitial is still on the screen.
        shown.show {}
        refused.show {}
        AdScreen.close()
        assertEquals("onFailedToShow(ShowFailed(adapterCode=null, errorName=fail_to_show))", example.linesOf("Facebook rewarded").last())
    }
}
