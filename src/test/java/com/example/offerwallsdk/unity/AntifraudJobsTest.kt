/*
 * Drives the game host against a local backend to check the antifraud integration: policy from the
 * backend's safety block, block, buffer and ghost decisions per ad space, actions run through the
 * Unity bridge, and tracking that reaches the backend or waits in a queue. Each test starts with
 * normalPlayer, which rebuilds the game on data with behavioural analysis off, so outcomes depend
 * only on the build tags and the signals a test injects. Decisions and tracked events are read
 * from the backend's antifraudEvents list, polled with await. The singleton's context and tracking
 * pusher are reached by reflection.
 */
package com.example.offerwallsdk.unity

import android.content.Context
import android.os.Looper
import com.ellavex.antifraud.EllavexAntifraud
import com.ellavex.antifraud.model.ActionMode
import com.example.backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solvevik.bloodhonor.example.PLAYER_ID
import com.solvevik.bloodhonor.example.executeAntifraudAction
import com.solvevik.bloodhonor.example.initializeAntifraud
import com.solvevik.bloodhonor.example.newGameHostExample
import java.io.File
import java.time.Duration
import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AntifraudJobsTest : GameHostJobs() {

    /** A player who behaves normally (no behavioural analysis): the decisions below follow from the device and the tap alone. */
    @Before
    fun normalPlayer() = restart { it["safety"].asJsonObject["behavioral_analysis"].asJsonObject.addProperty("enabled", false) }

    /**
     * Reads the data file afresh and lets the caller edit the first app's JSON. It then stops the
     * game that GameHostJobs started and replaces it with one on a backend built from that data.
     * rooted(false) ends it, so an integrity result cached by the last test is not carried over.
     */
    private fun restart(change: (JsonObject) -> Unit) {
        val data = JsonParser.parseString(File(BackendServer.DEFAULT_DATA_FILE).readText()).asJsonObject
        change(data["apps"].asJsonArray[0].asJsonObject)
        game.stop()
        game = newGameHostExample(BackendServer(data))
        game.initialize()
        rooted(false)
    }

    /** A rooted device (test-keys build): every validation has a HIGH issue, so each ad space's action applies. */
    private fun rooted(yes: Boolean) {
        // Sets Build.TAGS through Robolectric; "test-keys" is the value that makes the device
        // count as rooted here.
        ShadowBuild.setTags(if (yes) "test-keys" else "release-keys")
        if (EllavexAntifraud.isInitialized()) EllavexAntifraud.getInstance().reset() // the integrity check is cached per session
    }

    /**
     * Each decision is flattened to ad_space:action_taken:allow:buffer_ms, e.g.
     * shop:BLOCK:false:0, so comparing sets ignores the order in which they arrive.
     */
    private fun decisions() = game.backend.antifraudEvents.filter { it["event_name"]?.asString == "antifraud_decision" }
        .map { it["event_properties"].asJsonObject.let { p -> "${p["ad_space"].asString}:${p["action_taken"].asString}:${p["allow"].asBoolean}:${p["buffer_ms"].asInt}" } }

    /**
     * Tracked actions are told apart from decision events by their event_type field.
     */
    private fun tracked(): List<JsonObject> = game.backend.antifraudEvents.filter { it.has("event_type") }

    @Test
    fun configuredFromTheSafetyBlockAndEachShowIsAllowedBlockedOrDelayed() {
        game.setApiKeyAndEnvironment()
        game.enableTracking()
        // The policy can only be read after the fetch has applied the safety block, and providers
        // are started after it.
        game.fetchConfig()
        val antifraud = EllavexAntifraud.getInstance()
        assertTrue(antifraud.isEnabled())
        assertEquals(ActionMode.BLOCK, antifraud.getPolicyForAdSpace("shop").action)
        assertEquals(0.5f, antifraud.getPolicyForAdSpace("shop").riskScoreThreshold)
        game.initializeProviders()

        rooted(true)
        // Rooted, shop's BLOCK policy fails the show with its reason; the first message of the
        // result is skipped.
        assertEquals(listOf("OnOfferwallShowFailed", "Blocked by antifraud"), game.show("shop").drop(1))
        // Message count before the show without an ad space, so only later messages are checked.
        val m = mark
        UnityOfferwallBridge.show() // the default policy buffers: the provider shows after buffer_ms
        // No show at 799 ms, and one more ms brings it, which pins the delay to exactly 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799))
        assertFalse("OnOfferwallShow" in messages(m))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue("OnOfferwallShow" in messages(m))
        game.playOffer()
        // Waits for the tracking event with the availability snapshot that follows playing the
        // offer, so the next show starts once this one is done.
        game.await(m) { "providers_availability_snapshot" in it[2] && it[1] == "OnOfferwallTrackingEvent" }

        rooted(false)
        // Not rooted, shop's show goes through, and its decision is GHOST with allow true.
        assertEquals("OnOfferwallShow", game.show("shop")[1])
        // Decisions reach the backend asynchronously, so this waits up to 10 s for all three; the
        // buffered show without an ad space gives an empty ad_space.
        game.await(0, 10_000) { decisions().size == 3 }
        assertEquals(setOf("shop:BLOCK:false:0", ":BUFFER:true:800", "shop:GHOST:true:0"), decisions().toSet())
    }

    @Test
    fun unityExecutesGhostBufferOrBlockAndTrackingReachesTheBackend() {
        game.setApiKeyAndEnvironment()
        game.fetchConfig()
        assertTrue(game.initializeAntifraud())
        val injected = """{"dwell_ms":0}"""
        val results = listOf("r1" to "shop", "r2" to "arena", "r3" to "shop").mapIndexed { i, (id, space) ->
            val started = System.currentTimeMillis()
            // Only the first request injects 90 ms dwell and hardware backing and gets GHOST. The
            // zero-dwell ones get BUFFER on arena and BLOCK on shop, and the third field records
            // whether the call took at least 800 ms, which only the buffered one should.
            val result = JSONObject(game.executeAntifraudAction(id, space, if (i == 0) """{"dwell_ms":90,"is_hardware_backed":true}""" else injected)[2])
            assertEquals(id, result.getString("requestId"))
            "${result.getString("recommendedAction")}:${result.getBoolean("allow")}:${System.currentTimeMillis() - started >= 800}"
        }
        assertEquals(listOf("GHOST:true:false", "BUFFER:true:true", "BLOCK:false:false"), results)

        game.await(0, 10_000) { tracked().size == 3 }
        assertEquals(setOf("shop:GHOST", "arena:BUFFER", "shop:BLOCK"), tracked().map { "${it["placement_name"].asString}:${it["action_taken"].asString}" }.toSet())
        // Every tracked event carries the game's app ID and player ID.
        assertEquals(setOf("com.solvevik.bloodhonor $PLAYER_ID"), tracked().map { "${it["app_id"].asString} ${it["user_id"].asString}" }.toSet())
    }

    @Test
    fun aMalformedSafetyBlockTurnsAntifraudOff() {
        // safety becomes a string instead of an object.
        restart { it.addProperty("safety", "on") }
        game.setApiKeyAndEnvironment()
        // The fetch still succeeds; only antifraud is turned off.
        assertEquals("OnConfigFetched", game.fetchConfig()[1])
        assertFalse(EllavexAntifraud.getInstance().isEnabled())
        assertFalse(game.initializeAntifraud())
        val result = JSONObject(game.executeAntifraudAction("r1", "shop", """{"dwell_ms":0}""")[2])
        // Disabled antifraud allows the show and reports enabled as false.
        assertEquals("true:false", "${result.getBoolean("allow")}:${result.getBoolean("enabled")}")
    }

    @Test
    fun trackingWaitsInItsQueueWhileTheBackendIsDownAndIsDeliveredAfter() {
        game.setApiKeyAndEnvironment()
        game.fetchConfig()
        game.initializeAntifraud()
        // The queue's database, in the files of the app the antifraud singleton was started with (emptied of other tests' rows).
        val db = (field(EllavexAntifraud.getInstance(), "context") as Context).openOrCreateDatabase("ellavex_antifraud_queue.db", 0, null)
        // Gives -1 instead of throwing while the table does not exist yet, so the wait keeps
        // polling.
        fun queued() = runCatching { db.rawQuery("SELECT COUNT(*) FROM requests", null).use { it.moveToFirst(); it.getInt(0) } }.getOrDefault(-1)
        runCatching { db.delete("requests", null, null) }
        game.backend.down = true
        game.executeAntifraudAction("r1", "shop")
        assertNotNull(game.await(0, 15_000) { queued() == 1 }) // three tries, 2 s then 4 s apart, then the queue
        // Nothing reached the backend during the outage.
        assertTrue(tracked().isEmpty())

        game.backend.down = false
        flush()
        // The flush delivered the queued row and emptied the table.
        assertEquals(0, queued())
        assertEquals(listOf("shop"), tracked().map { it["placement_name"].asString })
    }

    /**
     * Throws NoSuchFieldException if the private field is renamed.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** The flush the tracking runs every 30 s, run now. */
    private fun flush() {
        val pusher = field(field(EllavexAntifraud.getInstance(), "tracking"), "pusher")
        // Looks up the private suspend function by name; callSuspend inside runBlocking makes the
        // flush finish before the asserts.
        val flushQueue = pusher::class.declaredFunctions.first { it.name == "flushQueue" }.apply { isAccessible = true }
        runBlocking { flushQueue.callSuspend(pusher) }
    }
}
