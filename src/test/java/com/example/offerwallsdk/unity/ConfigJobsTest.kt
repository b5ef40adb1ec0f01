/*
 * Runs the game host against a local backend to check config fetching end to end. The request
 * carries custom properties, test mode and an experiment override; the answer becomes the provider
 * plan and experiment assignments, and test mode opens the debug panel. With the backend down,
 * fetches fall back by cache age to an emergency snapshot, and their events queue until it
 * returns. A missing or wrong API key is refused, and diagnostics still report on the local host.
 */
package com.example.offerwallsdk.unity

import android.widget.TextView
import com.example.offerwall.debug.R
import com.example.offerwall.debug.ui.DebugPanelActivity
import com.example.offerwallsdk.OfferwallSdk
import com.example.offerwallsdk.internal.SupabaseEnvironment
import com.google.gson.JsonParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigJobsTest : GameHostJobs() {

    /**
     * The optional source picks the config_success of one particular fallback, since each fetch
     * sends its own.
     */
    private fun event(name: String, source: String? = null) = game.backend.events.firstOrNull {
        it["event_name"].asString == name && (source == null || it["event_properties"].asJsonObject["source"]?.asString == source)
    }

    @Test
    fun configFetchedIntoPlanWithPropertiesTestModeAndExperimentOverride() {
        game.setApiKeyAndEnvironment(environment = "test")
        assertEquals(SupabaseEnvironment.TEST, OfferwallSdk.getEnvironment())
        game.setCustomProperties("""{"level":12,"test_mode":true}""")
        // The first fetch comes before the override is set; the second one, taken after the
        // preview, is the one checked.
        assertEquals("OnConfigFetched", game.fetchConfig()[1])
        OfferwallSdk.setExperimentOverride("reward_multiplier", "control") // as the debug panel does
        val preview = game.previewConfigRequest()

        val answer = game.fetchConfig()
        assertEquals("OnConfigFetched", answer[1])
        assertEquals("network", OfferwallSdk.getLastConfigSource())
        val sent = game.backend.configRequests[1]
        // The sent request must equal the preview exactly.
        assertEquals(JsonParser.parseString(preview), sent)
        // Values are sent as strings: 12 becomes "12" and true becomes "true".
        assertEquals("""{"level":"12","test_mode":"true"}""", sent["custom_properties"].toString())
        assertEquals("control", sent["ab_test_override"].asJsonObject["group"].asString)
        assertEquals(listOf("norrovia", "tapjoy", "playtime"), OfferwallSdk.getProviderPlan().map { it.provider })
        val served = JSONObject(answer[2]).getJSONArray("experiments")
        val assigned = (0 until served.length()).map { served.getJSONObject(it).let { e -> e.getString("name") to e.getString("group") } }
        assertEquals("control", assigned.toMap()["reward_multiplier"])
        // Assignments keep the order in which the answer lists them.
        assertEquals(assigned, OfferwallSdk.getLastExperimentAssignments().map { it.name to it.group })

        // config_success arrives asynchronously.
        game.await(0, 10_000) { event("config_success") != null }
        assertEquals(true, event("config_success")!!["event_properties"].asJsonObject["is_test_mode"].asBoolean)

        // test_mode turned the debug panel on: its Identifiers tab shows the XIFA that the requests carry.
        UnityOfferwallBridge.showDebugPanel()
        // Builds the activity from the intent showDebugPanel started, since Robolectric does not
        // launch it.
        val panel = Robolectric.buildActivity(DebugPanelActivity::class.java, shadowOf(game.activity).nextStartedActivity).setup().get()
        game.settleFor(100)
        // The fragment tagged f0 is the Identifiers tab.
        val identifiers = panel.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
        assertEquals(sent["xifa"].asString, identifiers.findViewById<TextView>(R.id.xifaValue).text.toString())
    }

    @Test
    fun backendDownServesFreshThenStaleCacheThenEmergencySnapshotAndQueuedEventsFollowLater() {
        game.setApiKeyAndEnvironment()
        game.fetchConfig()
        // One network fetch has already filled the cache.
        game.backend.down = true
        val cache = RuntimeEnvironment.getApplication().getSharedPreferences("offerwall_config_cache", 0)
        for ((ageDays, source) in listOf(0 to "cache (fresh)", 2 to "cache (stale)", 8 to "emergency snapshot")) {
            // Backdates the cache by 0, 2 and 8 days of 86,400,000 ms; commit writes
            // synchronously, so the next fetch sees the age and gives the source paired with it.
            cache.edit().putLong("config_timestamp", System.currentTimeMillis() - ageDays * 86_400_000L).commit()
            assertEquals("OnConfigFetched", game.fetchConfig()[1])
            assertEquals(source, OfferwallSdk.getLastConfigSource())
        }
        // The snapshot's plan holds only tapjoy.
        assertEquals(listOf("tapjoy"), OfferwallSdk.getProviderPlan().map { it.provider })
        // Only the first fetch reached the backend.
        assertEquals(1, game.backend.configRequests.size)

        // Each event of the outage fails three times, waits in the SQLite queue, and the next flush delivers it.
        game.settleFor(7_000)
        // Not delivered yet during the outage.
        assertEquals(null, event("config_success", "emergency snapshot"))
        game.backend.down = false
        // Waits up to 40 s for a flush to deliver the queued events.
        assertNotNull(game.await(0, 40_000) { event("config_success", "emergency snapshot") != null })
        assertNotNull(event("config_success", "cache (fresh)"))
    }

    @Test
    fun wrongApiKeyIsRefusedAndAMissingKeyFailsTheFetchAndDiagnosticsReport() {
        val missing = game.fetchConfig()
        assertEquals("OnConfigFetchFailed", missing[1])
        // No key was set, so the fetch fails with this message.
        assertTrue(missing[2].startsWith("Ellavex API Key is required"))

        game.setApiKeyAndEnvironment(apiKey = "not-the-app-key")
        game.fetchConfig()
        // The wrong key is refused before any request reaches the backend, and the fetch falls to
        // the emergency snapshot.
        assertTrue(game.backend.configRequests.isEmpty())
        assertEquals("emergency snapshot", OfferwallSdk.getLastConfigSource())

        val hosts = JSONObject(game.runNetworkDiagnostics()[2]).getJSONArray("hosts")
        val local = (0 until hosts.length()).map { hosts.getJSONObject(it) }.first { it.getString("host") == "127.0.0.1" }
        // The loopback host that the local backend uses resolves.
        assertTrue(local.getBoolean("resolved"))
    }
}
