/*
 * Checks the SDK singleton without a backend: custom properties and test mode, waterfall choice
 * per ad space, user ID and XIFA storage, and experiment overrides. Before each test, restart()
 * sets chosen private static fields back by reflection, so the singleton acts like a newly started
 * process while the app's shared preferences stay. Most results are read from the JSON that
 * getConfigRequestPreview builds, so the tests check what a request would carry rather than
 * internal fields.
 */
package com.example.offerwallsdk

import android.content.Context
import com.example.offerwallsdk.model.AdSpaceWaterfall
import com.example.offerwallsdk.model.OfferwallBlock
import com.example.offerwallsdk.model.OfferwallConfig
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfferwallSdkTest {

    /**
     * A getter, so each use asks Robolectric for the current test's application instead of one
     * captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Forgets what a new process would not know; the app's preferences stay. */
    private fun restart() {
        // The names must match the SDK's private static fields exactly, because getDeclaredField
        // throws NoSuchFieldException on a rename and every test would then fail in setUp. The
        // null receiver works only because the fields are static. Preferences are left alone,
        // which is what lets the XIFA and override tests see values survive.
        listOf(
            "cachedXifa" to null, "applicationContext" to null, "publisherUserId" to null,
            "experimentOverrides" to emptyMap<String, String>(), "experimentOverrideIds" to emptyMap<String, String>(),
            "debuggingStatusActive" to false, "debuggingStatusFromBackend" to null
        ).forEach { (name, value) ->
            OfferwallSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    /**
     * Parses a fresh preview on each call, so it reflects the SDK state at that moment; tests call
     * it again after every change.
     */
    private fun request() = JSONObject(OfferwallSdk.getConfigRequestPreview(app, "client-1", null))

    /**
     * Only the name and priority differ and every provider section is null. Priority sets the plan
     * order: playtime(2) and tapjoy(1) come out as tapjoy, playtime.
     */
    private fun cfg(provider: String, priority: Int) = OfferwallConfig(
        provider = provider, placement = "main", userId = "u", xifa = "x", gdprConsent = false, ccpaOptOut = false,
        tapjoy = null, playtime = null, dt = null, ayet = null, xsolla = null, tyrads = null, priority = priority
    )

    @Before
    fun setUp() {
        restart()
        // restart() does not list custom properties, so they are cleared through the public API.
        OfferwallSdk.clearCustomProperties()
    }

    @Test
    fun customPropertiesAreSanitisedSentAndTestModeTurnsDebuggingOn() {
        // The key is trimmed to "level" and the Int 7 is sent as "7". The blank value for nick and
        // the blank key below are both dropped, so only two entries reach custom_properties.
        OfferwallSdk.setCustomProperty("  level ", 7)
        OfferwallSdk.setCustomProperty("vip", true)
        OfferwallSdk.setCustomProperty("nick", "   ")
        OfferwallSdk.setCustomProperty(" ", "ignored")
        assertEquals("""{"level":"7","vip":"true"}""", request().getJSONObject("custom_properties").toString())

        // Removing a key drops it from the next request while level stays.
        OfferwallSdk.removeCustomProperty("vip")
        assertEquals("""{"level":"7"}""", request().getJSONObject("custom_properties").toString())

        assertFalse(OfferwallSdk.isDebuggingEnabled())
        // Upper-case "YES" counts as on. Removing the property turns debugging off again, so it
        // follows the property and does not stay latched.
        OfferwallSdk.setCustomProperty("test_mode", "YES")
        assertTrue(OfferwallSdk.isDebuggingEnabled())
        OfferwallSdk.removeCustomProperty("test_mode")
        assertFalse(OfferwallSdk.isDebuggingEnabled())
    }

    @Test
    fun waterfallForAnAdSpaceTakesOverrideThenProviderNameThenDefaultThenPlan() {
        val tapjoy = cfg("tapjoy", 1)
        val playtime = cfg("playtime", 2)
        val norrovia = cfg("norrovia", 3)
        val xsolla = cfg("xsolla", 4)
        // With no offerwall block, every ad space gets the provider plan sorted by priority.
        OfferwallSdk.setOfferwallBlock(null)
        OfferwallSdk.setProviderPlan(listOf(playtime, tapjoy))
        assertEquals(listOf(tapjoy, playtime), OfferwallSdk.resolveWaterfallForAdSpace("store"))

        OfferwallSdk.setOfferwallBlock(
            OfferwallBlock(
                defaultWaterfall = listOf(tapjoy, playtime),
                adSpaceOverrides = mapOf(
                    "store" to AdSpaceWaterfall(waterfall = listOf(norrovia)),
                    "home" to AdSpaceWaterfall(enabled = false, waterfall = listOf(xsolla))
                )
            )
        )
        // An enabled override for the ad space replaces the default waterfall outright.
        assertEquals(listOf(norrovia), OfferwallSdk.resolveWaterfallForAdSpace("store"))
        // No override is named Play-Time, but the name matches the playtime provider despite case
        // and hyphen, and that provider moves to the front.
        assertEquals(listOf(playtime, tapjoy), OfferwallSdk.resolveWaterfallForAdSpace("Play-Time"))
        // The home override is disabled, so its xsolla list is ignored and the default waterfall
        // applies.
        assertEquals(listOf(tapjoy, playtime), OfferwallSdk.resolveWaterfallForAdSpace("home"))
        // The plan takes the default waterfall and the enabled overrides only.
        assertEquals(listOf(tapjoy, playtime, norrovia), OfferwallSdk.getProviderPlan())
    }

    @Test
    fun userIdIsTrimmedAndXifaIsMadeOnceAndKeptInPreferences() {
        // Surrounding spaces are trimmed.
        OfferwallSdk.setUserId("  player-42 ")
        assertEquals("player-42", OfferwallSdk.getUserId())
        val xifa = OfferwallSdk.getXifa(app)
        // Throws IllegalArgumentException and fails the test unless the XIFA is a UUID string.
        UUID.fromString(xifa)
        // The value stored under xifa in offerwall_sdk_prefs is what a restart reads back.
        assertEquals(xifa, app.getSharedPreferences("offerwall_sdk_prefs", Context.MODE_PRIVATE).getString("xifa", null))
        assertEquals("player-42", request().getString("publisher_user_id"))
        assertEquals(xifa, request().getString("xifa"))

        restart()
        // With cachedXifa nulled, the same value returns from preferences instead of a new UUID.
        assertEquals(xifa, OfferwallSdk.getXifa(app))
        OfferwallSdk.setUserId("   ")
        // A blank ID is stored as null.
        assertNull(OfferwallSdk.getUserId())
    }

    @Test
    fun experimentOverrideIsKeptAcrossARestart() {
        OfferwallSdk.getXifa(app)
        // restart() resets debuggingStatusActive to false, so debugging is turned on again after
        // it.
        OfferwallSdk.setDebuggingEnabled(true)
        OfferwallSdk.setExperimentOverride("checkout_flow", "variant_b")

        restart()
        OfferwallSdk.getXifa(app)
        OfferwallSdk.setDebuggingEnabled(true)
        // The override appears although experimentOverrides was emptied, so it was read back from
        // the app's preferences.
        val override = request().getJSONObject("ab_test_override")
        assertEquals("checkout_flow", override.getString("experiment_name"))
        assertEquals("variant_b", override.getString("group"))
        assertEquals(mapOf("checkout_flow" to "variant_b"), OfferwallSdk.getExperimentOverrides())
    }
}
