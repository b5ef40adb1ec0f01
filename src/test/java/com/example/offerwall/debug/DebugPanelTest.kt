/*
 * Tests the debug panel activity, opened through OfferwallSdk.showDebugPanel from a started host
 * activity. The panel's nine tabs are ViewPager2 fragments that the helpers select, read, click
 * and lay out. Dialogs are answered by filling their text fields. Most panel data is recorded on
 * OfferwallSdk before the panel opens, so each tab shows it when built. fetchConfig runs a real
 * config fetch against a local backend, with the device network marked as up.
 */
package com.example.offerwall.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.backend.BackendServer
import com.example.offerwall.debug.ui.DebugPanelActivity
import com.example.offerwallsdk.OfferwallEvent
import com.example.offerwallsdk.OfferwallSdk
import com.example.offerwallsdk.model.OfferwallConfig
import com.example.offerwallsdk.resilience.EventPriority
import com.example.offerwallsdk.resilience.EventQueue
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebugPanelTest {

    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        OfferwallSdk.getXifa(host)
        OfferwallSdk.setDebuggingEnabled(true)
    }

    /** Opens the panel the way the game does. */
    private fun openPanel(): DebugPanelActivity {
        OfferwallSdk.showDebugPanel(host)
        // The panel is built from the intent that showDebugPanel started on the host.
        return Robolectric.buildActivity(DebugPanelActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun DebugPanelActivity.tab(position: Int): View {
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(position, false)
        idle()
        // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, which by
        // default is the position.
        return supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun View.rows(id: Int = R.id.recyclerView): List<View> = findViewById<RecyclerView>(id).run {
        // A manual measure and layout in a large frame makes the RecyclerView create its row
        // views; rows past 5000 px would not appear.
        measure(0, 0); layout(0, 0, 1000, 5000); (0 until childCount).map { getChildAt(it) }
    }

    private fun clipboard() = host.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /** Fills the text fields of the latest dialog and presses its positive button. */
    private fun answerDialog(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // EditTexts are collected depth-first in view order; zip pairs them with the values, and
        // fields beyond the given values are left as they are.
        fun edits(v: View): List<EditText> = (v as? EditText)?.let { listOf(it) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()
        edits(dialog.window!!.decorView).zip(values).forEach { (edit, value) -> edit.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Unlike a failing wait, this returns quietly after 15 s and leaves the caller's
        // assertions to fail.
        while (!condition() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    /** Fetches the config from the backend replacement, on a device whose network is up. */
    private fun fetchConfig() {
        val network = ShadowNetworkCapabilities.newInstance()
        // INTERNET and VALIDATED together make the active network count as usable.
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val connectivity = host.application.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, network)
        val server = BackendServer.fromFile().start()
        System.setProperty("offerwall.backend.url", server.baseUrl)
        var done = false
        try {
            // Both callbacks end the wait, so a failed fetch shows up in the later assertions.
            OfferwallSdk.fetchConfig(host, "bloodhonor", null, "bh-local-api-key", object : OfferwallSdk.ConfigCallback {
                override fun onSuccess(config: OfferwallConfig) { done = true }
                override fun onError(message: String) { done = true }
            })
            waitFor { done }
        } finally {
            server.stop()
            System.clearProperty("offerwall.backend.url")
        }
    }

    @Test
    fun panelOpensWithItsNineTabs() {
        val panel = openPanel()
        val tabs = panel.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(
            listOf("Identifiers", "Config", "Providers", "Dependencies", "Antifraud", "Experiments", "Properties", "Cache", "Events"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        )
        // Selecting each tab once checks that all nine fragments build a view.
        for (i in 0 until 9) panel.tab(i)
    }

    @Test
    fun pillOnTheHostOpensThePanelWhileDebuggingIsOn() {
        val content = host.findViewById<ViewGroup>(android.R.id.content)
        // Resume adds the pill to the host's content while debugging is on; pause removes it, and
        // with debugging off resume adds none.
        OfferwallSdk.onResume(host)
        content.findViewById<View>(R.id.debugPillCard).performClick()
        assertEquals(DebugPanelActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        OfferwallSdk.onPause(host)
        assertNull(content.findViewById(R.id.debugPillCard))
        OfferwallSdk.setDebuggingEnabled(false)
        OfferwallSdk.onResume(host)
        assertNull(content.findViewById(R.id.debugPillCard))
    }

    @Test
    fun identifiersAndConfigShowWhatTheSdkRecorded() {
        OfferwallSdk.setUserId("player-7")
        OfferwallSdk.setHasAdvertisingId(true)
        OfferwallSdk.setCustomProperty("level", "5")
        OfferwallSdk.setLastResolvedSegment("whales")
        OfferwallSdk.setLastExperimentAssignments(listOf(mapOf("name" to "price_test", "group" to "B", "experiment_id" to "exp-1")))
        OfferwallSdk.recordDebugConfigRequest("""{"app_id":"bh"}""")
        OfferwallSdk.recordDebugConfigResponse("""{"segment":"whales"}""")
        val panel = openPanel()

        val ids = panel.tab(0)
        assertEquals("whales", ids.text(R.id.segmentAssignedValue))
        assertEquals(OfferwallSdk.getXifa(host), ids.text(R.id.xifaValue))
        assertEquals("player-7", ids.text(R.id.publisherUserIdValue))
        assertEquals("✓ Yes", ids.text(R.id.hasAdvertisingIdValue))
        assertTrue(ids.text(R.id.customPropertiesValue).contains("level: 5"))
        // Each experiment is shown as Name, Group and ID on separate lines.
        assertEquals("Name: price_test\nGroup: B\nID: exp-1", ids.text(R.id.activeExperimentsValue))

        val config = panel.tab(1)
        assertEquals("""{"app_id":"bh"}""", config.text(R.id.requestJson))
        config.click(R.id.copyConfigButton)
        // The copy button copies the recorded response, not the request shown above it.
        assertEquals("""{"segment":"whales"}""", clipboard())
    }

    @Test
    fun providersListThePlanAndTestShowsThatProvider() {
        fetchConfig()
        OfferwallSdk.initAllFromPlan(host)
        // show() needs the availability lifecycle that starts about 2 s after the providers report.
        val lifecycle = OfferwallSdk::class.java.getDeclaredField("lifecycleIdFromAvailability").apply { isAccessible = true }
        waitFor { lifecycle.get(null) == true }
        val panel = openPanel()
        val providers = panel.tab(2)
        fun rows() = providers.rows().associateBy { it.text(R.id.providerName) }
        assertEquals("✓ Content Available", rows().getValue("tapjoy").text(R.id.contentStatus))

        rows().getValue("playtime").click(R.id.testProviderButton)
        // The test button shows with providerOverride set to the row's provider and no ad space.
        assertTrue(ShadowLog.getLogsForTag("OfferwallSDK").last { it.msg.startsWith("show() called") }.msg
            .endsWith("providerOverride=playtime, adSpace=null"))
        assertEquals("io.adjoe.sdk.StandInCatalogActivity", shadowOf(panel).nextStartedActivity.component!!.className)

        // The first provider runs dry and the SDK moves on: the row of the new current provider is marked.
        OfferwallSdk.failoverToNext(host)
        // After failover, index 0 is reported unavailable; only the tapjoy row keeps its active
        // indicator shown.
        OfferwallSdk.updateProviderAvailability(0, false)
        idle()
        assertEquals(listOf("tapjoy"), rows().filterValues { it.findViewById<View>(R.id.activeIndicator).isShown }.keys.toList())
    }

    @Test
    fun dependenciesListEachAdapterAndSdkAsPresentOrMissing() {
        val rows = openPanel().tab(3).rows().associateBy { it.text(R.id.providerName) }
        assertEquals("OK", rows.getValue("Tapjoy").text(R.id.statusBadge))
        assertEquals("MISSING", rows.getValue("Ayet").text(R.id.statusBadge))
        assertEquals("Version: 0.1.0", rows.getValue("Ellavex Antifraud").text(R.id.version))
    }

    @Test
    fun antifraudShowsTheSafetyConfigAndRunsATestValidation() {
        OfferwallSdk.setLastRawConfigResponse("""{"safety":{"enabled":true}}""")
        val antifraud = openPanel().tab(4)
        assertEquals("SDK: ✓ Available", antifraud.text(R.id.availabilityText))
        antifraud.click(R.id.copySafetyConfigButton)
        assertTrue(JSONObject(clipboard()).getBoolean("enabled"))
        // The sample app's AntifraudHelper that runs the validation is absent from this host.
        antifraud.click(R.id.testValidationButton)
        // The test validation fails here, so the toast starts with "Error".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"))
    }

    @Test
    fun experimentsOverrideAGroupAndClearIt() {
        OfferwallSdk.setLastExperimentAssignments(listOf(mapOf("name" to "price_test", "group" to "B")))
        val experiments = openPanel().tab(5)
        assertEquals("price_test", experiments.text(R.id.abTestName))
        experiments.click(R.id.manualAssignmentOption)
        // Picking manual assignment and then group A stores an override of "A".
        experiments.click(R.id.manualGroupButtonA)
        assertEquals("A", OfferwallSdk.getExperimentOverrides()["price_test"])
        experiments.click(R.id.backendAssignmentOption)
        // Switching back to backend assignment removes the override.
        assertNull(OfferwallSdk.getExperimentOverrides()["price_test"])
    }

    @Test
    fun propertiesAddEditInhibitAndClearOverrides() {
        OfferwallSdk.setCustomProperty("level", "5")
        val properties = openPanel().tab(6)
        fun state() = OfferwallSdk.getDebugBridge()!!.getCustomPropertyDebugState()
        fun level() = properties.rows().first { it.text(R.id.propertyKey) == "level" }

        properties.click(R.id.addPropertyButton)
        answerDialog("vip", "gold")
        assertEquals("gold", state().getValue("vip").currentValue)
        level().click(R.id.editButton)
        // The edit dialog has one field, the new value.
        answerDialog("9")
        assertEquals("9", state().getValue("level").currentValue)
        assertEquals("OVERRIDE", level().text(R.id.overrideBadge))
        level().click(R.id.removeButton) // clears the override
        level().click(R.id.removeButton) // then inhibits
        assertTrue(state().getValue("level").isInhibited)
        // Clear all lifts the inhibition and drops the property added in the panel.
        properties.click(R.id.clearAllButton)
        assertFalse(state().getValue("level").isInhibited)
        assertFalse("vip" in state())
    }

    @Test
    fun cacheShowsTheCachedConfigAndThePendingEvents() {
        fetchConfig()
        // The queue is a private static field, read by reflection to add an event the panel should
        // list as pending.
        val queue = OfferwallSdk::class.java.getDeclaredField("eventQueue").apply { isAccessible = true }.get(null) as EventQueue
        val reward = OfferwallEvent("offerwall_reward", "tapjoy", "x", "app", "android", "US", "1.0", "0.1.0", "Pixel", "15", 1, 1_000, mapOf("amount" to 5))
        runBlocking { queue.enqueue(reward, EventPriority.CRITICAL) }

        val cache = openPanel().tab(7)
        assertEquals("Source: NETWORK", cache.text(R.id.cacheConfigSource))
        assertTrue(cache.text(R.id.cacheConfigValue).contains("\"tapjoy\""))
        val row = cache.rows(R.id.pendingEventsRecycler).first { it.text(R.id.eventType) == "offerwall_reward" }
        // The payload is shown as JSON pretty-printed with a two-space indent.
        assertEquals("{\n  \"amount\": 5\n}", row.text(R.id.eventPayload))
    }

    @Test
    fun eventsFilterByChipAndExportTheWholeLog() {
        // Clearing the collector leaves only the two events sent next.
        DebugPanel.getDataCollector()!!.clear()
        OfferwallSdk.sendDebugEvent("init_failed", "tapjoy")
        OfferwallSdk.sendDebugEvent("offerwall_show", "playtime")
        val panel = openPanel()
        val events = panel.tab(8)
        // The error chip shows only init_failed.
        events.click(R.id.chipError)
        assertEquals(listOf("init_failed"), events.rows().map { it.text(R.id.eventType) })
        events.click(R.id.chipAll)
        assertEquals(2, events.rows().size)

        events.click(R.id.exportButton)
        // Export starts a chooser, so the log is in the intent wrapped under EXTRA_INTENT.
        val log = shadowOf(panel).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(log.contains("] init_failed\n  Provider: tapjoy") && log.contains("] offerwall_show"))
    }
}
