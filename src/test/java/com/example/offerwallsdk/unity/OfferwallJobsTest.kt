/*
 * Robolectric tests of the offerwall as a Unity game drives it through the game host. They cover
 * provider start-up, showing, rewards and close, per-ad-space and per-provider shows, manual
 * failover, pause, and a provider whose initialization fails. Each call returns messages as
 * arrays, with the callback name at index 1 and its payload at index 2. A mark taken before a step
 * is passed to messages or await, so a check sees only what came after that step. After each close
 * the test waits for a new lifecycle's snapshot before showing again.
 */
package com.example.offerwallsdk.unity

import com.example.backend.BackendServer
import com.example.offerwallsdk.OfferwallSdk
import com.google.gson.JsonParser
import com.solvevik.bloodhonor.example.newGameHostExample
import com.solvevik.bloodhonor.example.rewardOf
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfferwallJobsTest : GameHostJobs() {

    /**
     * Runs the setup in a fixed order: API key and environment, tracking, config fetch, then
     * provider initialization.
     */
    private fun ready(): List<Array<String>> {
        game.setApiKeyAndEnvironment()
        game.enableTracking()
        game.fetchConfig()
        return game.initializeProviders().also { started -> assertTrue(started.any { it[1] == "OnOfferwallInitialized" }) }
    }

    /** After a close the provider's content is checked again and a new lifecycle starts with a snapshot. */
    private fun awaitNewLifecycle(m: Int) =
        assertNotNull(game.await(m) { it[1] == "OnOfferwallTrackingEvent" && "providers_availability_snapshot" in it[2] })

    /**
     * Turns each reward message into its reward text and drops tracking and availability messages,
     * so the result lists only closes and rewards, in order.
     */
    private fun played() = game.playOffer().map { if (it[1] == "OnOfferwallRewarded") rewardOf(it) else it[1] }.filter { !it.startsWith("OnOfferwallTracking") && !it.startsWith("OnOfferwallAvail") }

    @Test
    fun providersInitialiseAndTheCurrentOneShowsRewardsAndCloses() {
        val started = ready()
        assertTrue(started.any { it[1] == "OnOfferwallAvailabilityChanged" && it[2] == "true" })
        assertEquals(4, started.count { it[1] == "OnOfferwallInitialized" }) // once a provider, once when all have reported
        // Providers are listed in waterfall order.
        assertEquals("""["norrovia","tapjoy","playtime"]""", UnityOfferwallBridge.getAvailableProviders())

        assertEquals("OnOfferwallShow", game.show()[1])
        val m = mark
        assertEquals(listOf("OnOfferwallClose", "norrovia Chips 50"), played())
        awaitNewLifecycle(m)
        assertEquals("OnOfferwallShow", game.show()[1])
    }

    @Test
    fun showPerAdSpaceAndWithAProviderOverride() {
        ready()
        assertEquals("OnOfferwallShow", game.show(adSpace = "event_hall")[1]) // disabled override: default waterfall
        val m = mark
        // Tapjoy's reward arrives before the close, the reverse of norrovia's order.
        assertEquals(listOf("Tapjoy Coins 100", "OnOfferwallClose"), played())
        awaitNewLifecycle(m)

        // The playtime override opens the Adjoe catalog activity.
        assertEquals("OnOfferwallShow", game.show(provider = "playtime")[1])
        assertEquals("io.adjoe.sdk.StandInCatalogActivity", shadowOf(game.activity).nextStartedActivity.component!!.className)
        // xsolla is not among the available providers, so the show fails.
        assertEquals("OnOfferwallShowFailed", game.show(provider = "xsolla")[1])
    }

    @Test
    fun manualFailoverMovesOnAndCloseAndPauseReachTheCurrentProvider() {
        ready()
        // Moves the current provider from norrovia to tapjoy.
        assertEquals("OnOfferwallInitialized", game.failoverToNext()[1])
        assertEquals("tapjoy", UnityOfferwallBridge.getActiveProviderName())
        val closed = mark
        game.close() // Tapjoy's close drops its content, which the re-check finds
        assertTrue("OnOfferwallClose" in messages(closed))
        // Content states follow the provider order; only tapjoy's is false.
        assertEquals("[true,false,true]", UnityOfferwallBridge.getProviderContentStates())
        awaitNewLifecycle(closed)
        game.failoverToNext()
        assertEquals("OnOfferwallShow", game.show()[1])
        assertEquals("io.adjoe.sdk.StandInCatalogActivity", shadowOf(game.activity).nextStartedActivity.component!!.className)
        val m = mark
        game.onPause()
        // Pausing closes the playtime wall once and starts no new show.
        assertEquals(listOf("OnOfferwallClose"), messages(m).filter { it == "OnOfferwallClose" || it == "OnOfferwallShow" })
        // There is no provider after playtime, so the failover reports an initialization failure.
        assertEquals("OnOfferwallInitializationFailed", game.failoverToNext()[1])
    }

    @Test
    fun showBeforeAnythingIsAvailableFailsAndAProviderFailingInitIsPassedOver() {
        assertEquals("OnOfferwallShowFailed", game.show()[1])

        // Edits a parsed copy of the default data; the file itself is left unchanged.
        val data = JsonParser.parseString(File(BackendServer.DEFAULT_DATA_FILE).readText()).asJsonObject
        data["apps"].asJsonArray[0].asJsonObject["offerwall"].asJsonObject["ad_space_overrides"].asJsonObject["shop"].asJsonObject["waterfall"]
            .asJsonArray[0].asJsonObject["credentials"].asJsonObject.addProperty("api_key", "")
        // Replaces the host with one whose backend serves the edited data, and initializes it
        // before the usual setup.
        game.stop()
        game = newGameHostExample(BackendServer(data))
        game.initialize()
        val started = ready()
        assertEquals(listOf("NorroVia api_key is required"), started.filter { it[1] == "OnOfferwallInitializationFailed" }.map { it[2] })
        val summary = started.first { "providers_initialization_complete" in it[2] }[2]
        // The payload is a JSON string inside the message's JSON, so it is parsed twice; 2 of the
        // 3 providers succeeded.
        assertEquals(2, JSONObject(JSONObject(summary).getString("payload")).getInt("successful_providers"))
        assertEquals("""["tapjoy","playtime"]""", UnityOfferwallBridge.getAvailableProviders())
        assertEquals("OnOfferwallInitialized", game.failoverToNext()[1])
        assertEquals("OnOfferwallShow", game.show()[1])
        // The reward text shows that Tapjoy serves the show after the failover.
        assertEquals(listOf("Tapjoy Coins 100", "OnOfferwallClose"), played())
    }
}
