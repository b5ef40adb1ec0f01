/*
 * Tests the EllavexAntifraud singleton under Robolectric. Safety settings go in as an app-config
 * "safety" block parsed by SafetyConfigParser. Ad requests are then scored from MotionEvents, from
 * telemetry strings, and from Build values and the app's signature and install source. Because the
 * singleton outlives each test class, setUp and tearDown both reset it. setUp also sets release
 * build values, so only the integrity test sees an emulator.
 */
package com.ellavex.antifraud

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import com.ellavex.antifraud.model.ActionMode
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class EllavexAntifraudTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var antifraud: EllavexAntifraud

    /**
     * The parser reads the block from the whole app config, so the block is wrapped under the
     * "safety" key.
     */
    private fun safety(block: String) = SafetyConfigParser.extractFromAppConfig(JSONObject("""{"safety":$block}"""))

    /**
     * The frenzy threshold of 100 taps is kept high so the usual tests never reach it; "buf"
     * changes only the action, so its buffer_ms comes from the default 300.
     */
    private val policies = """{"enabled":true,
        "default_policy":{"action":"BLOCK","cooldown_ms":0,"frenzy_tap_threshold":100,"buffer_duration_ms":300},
        "ad_spaces":{"buf":{"action":"BUFFER"}}}"""

    /**
     * A synthetic touch uses the short obtain with no tool type or input source; a real one is a
     * finger on a touchscreen with the given pressure.
     */
    private fun touch(synthetic: Boolean, pressure: Float = 0.6f): MotionEvent {
        val now = SystemClock.uptimeMillis()
        if (synthetic) return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
        val coords = MotionEvent.PointerCoords().apply { x = 10f; y = 10f; this.pressure = pressure; size = 0.1f }
        // Arguments after the coordinates: metaState 0, buttonState 0, precision 1 on both axes,
        // deviceId 3, edgeFlags 0, touchscreen source, flags 0.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 3, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }

    @Before
    fun setUp() {
        // The SDK joins it this way: a static initialize(Context) found by reflection.
        antifraud = EllavexAntifraud::class.java.getMethod("initialize", Context::class.java).invoke(null, app) as EllavexAntifraud
        // A release-keys fingerprint and tags make the Robolectric device look unmodified to the
        // integrity checks.
        ShadowBuild.setFingerprint("google/oriole/oriole:15/AP3A/1:user/release-keys")
        ShadowBuild.setTags("release-keys")
        antifraud.setExpectedSignature("")
        antifraud.reset()
    }

    /** The singleton outlives this class: later tests start with no expected signature and a new session. */
    @After
    fun tearDown() {
        antifraud.setExpectedSignature("")
        antifraud.reset()
    }

    @Test
    fun touchEventsAreScoredIntoAnAction() {
        antifraud.configure(safety(policies))
        // "main" is not listed under ad_spaces, so the default policy applies.
        val human = antifraud.validateAdRequest("main", touch(synthetic = false))
        assertTrue(human.issues.toString(), human.isValid)
        assertEquals(ActionMode.GHOST, human.recommendedAction)
        // Some screens report a finger's pressure above 1.0.
        assertFalse(antifraud.validateAdRequest("main", touch(synthetic = false, pressure = 1.2f)).issues.any { it.code == "SYNTHETIC_TOUCH" })

        val bot = antifraud.validateAdRequest("main", touch(synthetic = true))
        assertFalse(bot.isValid)
        assertTrue(bot.issues.any { it.code == "SYNTHETIC_TOUCH" })
        // A risk of at least 0.5 gives the default BLOCK action.
        assertTrue(bot.riskScore >= 0.5f)
        assertEquals(ActionMode.BLOCK, bot.recommendedAction)
    }

    @Test
    fun showDecisionWithUnityTelemetry() {
        antifraud.configure(safety(policies))
        // Telemetry with is_hardware_backed false marks the tap as synthetic, and "buf" answers
        // BUFFER for the default 300 ms.
        val decision = JSONObject(antifraud.evaluateShowDecisionWithTelemetry("buf", """{"is_hardware_backed":false}"""))
        assertEquals("BUFFER", decision.getString("action_taken"))
        assertEquals(300, decision.getInt("buffer_ms"))
        assertTrue(decision.getBoolean("is_synthetic"))

        // Telemetry that is not JSON is judged on timing alone, and each tap counts once.
        antifraud.configure(safety(policies.replace("100", "3")))
        antifraud.evaluateShowDecisionWithTelemetry("buf", "not json")
        // Two calls stay under 3 taps; if each call counted its tap twice, the second call would
        // reach 4 and report a frenzy.
        assertFalse(antifraud.evaluateShowDecisionWithTelemetry("buf", "not json").contains("FRENZY_TAP_DETECTED"))
    }

    @Test
    fun deviceIntegrityFlagsEmulatorTamperingAndInstallSource() {
        // An emulator fingerprint with test-keys tags, an expected signature the test app does not
        // carry, and a single allowed installer together raise all four issues checked below.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A/1:userdebug/test-keys")
        ShadowBuild.setTags("test-keys")
        antifraud.setExpectedSignature("AB:CD")
        antifraud.configure(safety("""{"enabled":true,"device_integrity":{"allowed_install_sources":["com.android.vending"]}}"""))

        val result = antifraud.validateAdRequest("main", touch(synthetic = false))
        val codes = result.issues.map { it.code }
        assertTrue(codes.containsAll(listOf("DEVICE_ROOTED", "DEVICE_EMULATOR", "APP_TAMPERED", "INVALID_INSTALL_SOURCE")))
        // The fingerprint is the only detection method that fires.
        assertEquals(listOf("fingerprint"), result.deviceIntegrity.emulatorDetectionMethods)
        // With all four issues the risk score is at its maximum of 1.
        assertEquals(1f, result.riskScore)
        // The offerwall's formula: SHA-256 of "ANDROID_ID:packageName".
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        // Each digest byte becomes two lowercase hex digits.
        val expected = MessageDigest.getInstance("SHA-256").digest("a1b2:${app.packageName}".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, antifraud.getDeviceFingerprint())
    }

    /** executeAction switches to the main thread for the spinner, so the main looper is run while waiting. */
    private fun <T> onWorker(block: suspend () -> T): T {
        // The block runs on an IO thread while the test thread idles Robolectric's paused main
        // looper every 5 ms; the final await only picks up a result that is already there.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { job.await() }
    }

    /** The game's path (UnityOfferwallBridge) passes no spinner; a host's spinner shows for the buffer. */
    @Test
    fun bufferShowsTheHostsSpinner() {
        antifraud.configure(safety(policies))
        val events = mutableListOf<String>()
        var spinner = ""
        antifraud.setEventListener(object : EllavexAntifraud.AntifraudEventListener {
            override fun onValidationComplete(result: com.ellavex.antifraud.model.ValidationResult, adSpace: String) {}
            override fun onActionExecuted(action: ActionMode, adSpace: String) { events += "$adSpace:$action" }
        })
        // A synthetic touch on "buf" is given the BUFFER action that executeAction then carries
        // out.
        val buffered = antifraud.validateAdRequest("buf", touch(synthetic = true))
        val started = System.currentTimeMillis()
        assertTrue(onWorker { antifraud.executeAction(buffered, "buf", { spinner += "show" }, { spinner += "hide" }) })
        // executeAction returns only after the buffer, which is 300 ms from the default policy.
        assertTrue(System.currentTimeMillis() - started >= 300)

        // The spinner is shown once and hidden once.
        assertEquals("showhide", spinner)
        assertEquals(listOf("buf:BUFFER"), events)
        // The listener is cleared because the singleton keeps it for later tests.
        antifraud.setEventListener(null)
    }
}
