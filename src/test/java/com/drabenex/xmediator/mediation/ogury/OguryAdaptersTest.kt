/*
 * Drives the Ogury network adapters through the shared example harness and checks the callback
 * lines it logs under each tag. Init is tied to the first asset key. Privacy settings are sent to
 * the SDK at init and again for every adapter. The SDK lets one adapter hold an ad unit at a time,
 * and it can refuse a show, which the adapter reports as ShowFailed with the SDK's code.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.example.HAS_USER_CONSENT
import com.drabenex.xmediator.example.IS_CHILD_DIRECTED
import com.drabenex.xmediator.example.newAdaptersExample
import com.ogury.cm.OguryChoiceManagerExternal
import com.ogury.sdk.Ogury
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AdScreen

@RunWith(RobolectricTestRunner::class)
class OguryAdaptersTest {
    private val example = newAdaptersExample()
    private val network = XMediatorOguryMediationNetwork()
    private val init = mapOf("asset_key" to "KEY-A")

    @Test
    fun `a second init with another asset key is refused`() = runBlocking {
        assertTrue(example.initialize("Ogury", network, init))
        // The same key again succeeds without a second initialize, logged as isInitialized: true.
        assertTrue(example.initialize("Ogury", network, init))
        // A different asset key is refused with ReInitialization.
        assertFalse(example.initialize("Ogury", network, mapOf("asset_key" to "KEY-B")))
        assertEquals(listOf("initialize: success", "isInitialized: true", "isInitialized: ReInitialization"), example.linesOf("Ogury"))
    }

    @Test
    fun `consent is passed on at init and again for each adapter`() = runBlocking {
        example.initialize("Ogury", network, init + mapOf(HAS_USER_CONSENT to false, IS_CHILD_DIRECTED to true))
        // Consent false reaches the choice manager as the pair (false, "CUSTOM").
        assertEquals(false to "CUSTOM", OguryChoiceManagerExternal.consent)
        // IS_CHILD_DIRECTED true maps to child privacy 2.
        assertEquals(2, Ogury.childPrivacy)
        example.createInterstitial("Ogury", network, mapOf("adunit_id" to "u1", IS_CHILD_DIRECTED to false))
        // IS_CHILD_DIRECTED false maps to 1; the next call, without the key, maps to 0.
        assertEquals(1, Ogury.childPrivacy)
        example.createInterstitial("Ogury", network, mapOf("adunit_id" to "u1"))
        assertEquals(0, Ogury.childPrivacy)
    }

    @Test
    fun `interstitial loads, shows, and reports impression, click and dismiss`() = runBlocking {
        example.initialize("Ogury", network, init)
        example.createInterstitial("Ogury", network, mapOf("adunit_id" to "inter"))!!.run()
        assertEquals(
            listOf("isReady: true", "onShowed", "onNetworkImpression", "onClicked", "onDismissed", "destroyed"),
            example.linesOf("Ogury interstitial").drop(1)
        )
    }

    @Test
    fun `rewarded forwards the reward once`() = runBlocking {
        example.initialize("Ogury", network, init)
        example.createRewarded("Ogury", network, mapOf("adunit_id" to "rv"))!!
            .run { AdScreen.watchToEnd(); AdScreen.watchToEnd(); AdScreen.close() }
        assertEquals(1, example.linesOf("Ogury rewarded").count { it == "onEarnReward" })
        assertTrue("onDismissed" in example.linesOf("Ogury rewarded"))
    }

    @Test
    fun `an ad unit in use fails other loads until its adapter is destroyed`() = runBlocking {
        example.initialize("Ogury", network, init)
        // Every adapter below asks for the same ad unit with the same parameters.
        val params = mapOf("adunit_id" to "same", "test" to "true")
        val first = example.createInterstitial("Ogury", network, params)!!
        assertTrue(first.load())
        val second = example.createInterstitial("Ogury", network, params)!!
        // While the first adapter holds the unit, a second load fails with ALREADY_LOADED.
        assertFalse(second.load())
        second.destroy()
        // Destroying the adapter whose load failed frees nothing, so a third load still fails.
        assertFalse(example.createInterstitial("Ogury", network, params)!!.load())
        first.destroy()
        // Only destroying the holder frees the unit; the two failures counted below are the second
        // and third loads.
        assertTrue(example.createInterstitial("Ogury", network, params)!!.load())
        assertEquals(2, example.linesOf("Ogury interstitial").count { it == "onFailedToLoad(RequestFailed(errorCode=null, reason=ALREADY_LOADED, message=null))" })
    }

    @Test
    fun `a show the SDK refuses is reported as ShowFailed with its code`() = runBlocking {
        example.initialize("Ogury", network, init)
        val shown = example.createInterstitial("Ogury", network, mapOf("adunit_id" to "a"))!!
        val refused = example.createRewarded("Ogury", network, mapOf("adunit_id" to "b"))!!
        shown.load(); refused.load()
        // The interstitial stays on screen, so the rewarded show is refused with code 2003;
        // closing the screen afterwards ends the interstitial.
        shown.show {}
        refused.show {}
        AdScreen.close()
        assertTrue("onFailedToShow(ShowFailed(adapterCode=2003, errorName=null))" in example.linesOf("Ogury rewarded"))
    }
}
