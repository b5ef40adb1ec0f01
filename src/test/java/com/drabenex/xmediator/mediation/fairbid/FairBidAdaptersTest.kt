/*
 * Drives the FairBid client-bid, postbid and Fyber banner adapters under Robolectric, comparing
 * the callback lines the shared adapters example records. The @Before step resets FairBid.started
 * and lastConsent, which are process-wide, so each test begins as if FairBid had not started.
 * Tests cover init errors, client bids and the keys of their local extras, the banner V2 toggle,
 * postbid floors, consent passed into UserInfo, and bid and load failures.
 */
package com.drabenex.xmediator.mediation.fairbid

import android.app.Activity
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.example.HAS_USER_CONSENT
import com.drabenex.xmediator.example.IS_CHILD_DIRECTED
import com.drabenex.xmediator.example.newAdaptersExample
import com.drabenex.xmediator.mediation.fairbid.utils.lastConsent
import com.fyber.FairBid
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.user.UserInfo
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidAdaptersTest {
    private val example = newAdaptersExample()
    /**
     * A real activity is built because initialize refuses an empty activity reference, as the
     * first test checks.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val consent = mapOf(HAS_USER_CONSENT to true, IS_CHILD_DIRECTED to false)
    /**
     * Tests override entries of init with +, where the right-hand map's value wins for a shared
     * key.
     */
    private val init = mapOf("app_id" to "109613") + consent

    @Before
    fun newAppProcess() {
        FairBid.started = null
        lastConsent = null
    }

    @Test
    fun `initialise refuses without an activity or with a bad app id, then starts`() = runBlocking {
        val network = XMediatorFairBidPostbidMediationNetwork()
        val app = activity.application
        // With an empty WeakReference the app id is valid yet init fails with activity_not_found.
        assertEquals(Either.Error(AdapterLoadError.RequestFailed(message = "activity_not_found")), network.initialize(init, app, WeakReference(null)))
        // Only app_id changes, to "app", and init then fails with Initialization.
        assertEquals(Either.Error(AdapterLoadError.Initialization), network.initialize(init + ("app_id" to "app"), app, WeakReference(activity)))
        // A success from the client-bid network's initialize makes the postbid network's
        // isInitialized return true.
        assertEquals(Either.Success(Unit), XMediatorFairBidMediationNetwork().initialize(init, app, WeakReference(activity)))
        assertEquals(Either.Success(true), network.isInitialized(init, app))
    }

    @Test
    fun `client bids load their adapters, which show, click, reward and dismiss`() = runBlocking {
        example.fairBid()
        // Group 1 captures the comma-separated keys of the bid's local extras, so the checks below
        // compare key lists; auction_id may be any non-empty value.
        val bid = Regex("bid: ecpm=2.5 partner=FairBid server=\\{winner_partner_id=fyber_marketplace, auction_id=.+} local=\\[(.*)]")
        assertEquals("placement_id, sub_network_name, creative_id", bid.matchEntire(example.linesOf("FairBid interstitial")[0])!!.groupValues[1])
        // drop(2) skips the bid line and the line after it.
        assertEquals(listOf("isReady: true", "onShowed", "onClicked", "onDismissed", "destroyed"), example.linesOf("FairBid interstitial").drop(2))
        assertEquals(listOf("onShowed", "onClicked", "onEarnReward", "onDismissed"), example.linesOf("FairBid rewarded").drop(3).take(4))
        assertEquals("banner_view, placement_id", bid.matchEntire(example.linesOf("FairBid banner")[0])!!.groupValues[1])
        assertTrue(example.linesOf("FairBid banner")[1].startsWith("onLoaded") && "onClicked" in example.linesOf("FairBid banner"))
    }

    @Test
    fun `without the V2 toggle the banner bid hands its container to the older banner adapter`() = runBlocking {
        example.fairBid(bannerV2 = false)
        // With bannerV2 false the local extras are placement_id and view_group instead of
        // banner_view and placement_id.
        assertTrue(example.linesOf("FairBid banner")[0].endsWith("local=[placement_id, view_group]"))
        assertEquals(listOf("onShowed", "user taps the banner", "onClicked", "destroyed"), example.linesOf("FairBid banner").drop(2))
    }

    @Test
    fun `postbid loads every format above its floor and none below`() = runBlocking {
        // Postbid banners get callbacks even when the other network never turned the V2 toggle on.
        Banner.setBannerListener(null)
        // Its result is not checked.
        XMediatorFairBidMediationNetwork().isInitialized(emptyMap(), activity.application)
        XMediatorFairBidPostbidMediationNetwork().initialize(init, activity.application, WeakReference(activity))
        // With floor 3 then 1.5, each format must log onFailedToLoad for the first run and
        // onLoaded for the second, in that order.
        example.fairBidPostbid(floor = "3")
        example.fairBidPostbid(floor = "1.5")
        for (format in listOf("interstitial", "rewarded", "banner")) {
            val loads = example.linesOf("FairBid postbid $format").filter { it.startsWith("onLoaded") || it.startsWith("onFailedToLoad") }
            // substringBefore("(") drops the arguments, leaving just the callback names.
            assertEquals(listOf("onFailedToLoad", "onLoaded"), loads.map { it.substringBefore("(") })
        }
        assertTrue("onEarnReward" in example.linesOf("FairBid postbid rewarded") && "onClicked" in example.linesOf("FairBid postbid banner"))
    }

    @Test
    fun `consent is passed on at init and per bid, and a changed child-directed flag is refused`() = runBlocking {
        val network = XMediatorFairBidMediationNetwork()
        network.isInitialized(init, activity.application)
        // HAS_USER_CONSENT false overrides init's true, and do-not-sell is added as true.
        val params = init + mapOf(HAS_USER_CONSENT to false, "com_drabenex_xmediator_do_not_sell" to true)
        network.initialize(params, activity.application, WeakReference(activity))
        // After init, UserInfo must hold gdprConsent false and the US privacy string "1-Y-".
        assertEquals(false to "1-Y-", UserInfo.gdprConsent to UserInfo.iabUsPrivacyString)
        example.clientBid("FairBid", network, "interstitial", "1101", ConsentConfiguration(true, false, false, null))
        // The per-bid consent replaces the init values in UserInfo.
        assertEquals(true to "1-N-", UserInfo.gdprConsent to UserInfo.iabUsPrivacyString)
        // Only the third ConsentConfiguration argument differs from the previous bid; the bidder
        // is refused with is_child_directed_changed and clientBid returns null.
        assertEquals(null, example.clientBid("FairBid", network, "rewarded", "1102", ConsentConfiguration(true, false, true, null)))
        assertEquals("bidder not created: RequestFailed(errorCode=null, reason=null, message=is_child_directed_changed)", example.linesOf("FairBid rewarded")[0])
    }

    @Test
    fun `an unavailable placement fails the bid or the load, and a banner bidder needs initialize`() = runBlocking {
        val network = XMediatorFairBidMediationNetwork()
        // A banner bid made before initialize fails to create its bidder with Unexpected.
        example.clientBid("FairBid", network, "banner", "1201")
        assertEquals("bidder not created: Unexpected", example.linesOf("FairBid banner")[0])
        example.initialize("FairBid", network, init)
        // After initialize, an unknown placement gives no bid, with message other.
        example.clientBid("FairBid", network, "interstitial", "not-a-placement")
        assertEquals("no bid: RequestFailed(errorCode=null, reason=null, message=other)", example.linesOf("FairBid interstitial")[0])
        // The rewarded load returns false and logs errorCode 9001 with reason already_loaded as
        // its first line.
        assertEquals(false, example.createRewarded("FairBid", network, mapOf("placement_id" to "1202") + consent)!!.load())
        assertEquals("onFailedToLoad(RequestFailed(errorCode=9001, reason=already_loaded, message=null))", example.linesOf("FairBid rewarded")[0])
    }

    @Test
    fun `the Fyber banner counts its impression on screen, and a bad spot fails its load`() {
        example.fyberBanner()
        assertEquals(listOf("onNetworkImpression", "user taps the banner", "onClicked", "destroyed"), example.linesOf("Fyber banner").drop(1))
        example.fyberBanner("spot")
        // The first run logs five lines, indices 0 to 4, so index 5 is the first line of the run
        // with "spot".
        assertEquals("onFailedToLoad(RequestFailed(errorCode=null, reason=INVALID_INPUT, message=null))", example.linesOf("Fyber banner")[5])
    }
}
