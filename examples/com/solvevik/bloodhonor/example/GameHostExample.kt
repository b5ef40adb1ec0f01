package com.solvevik.bloodhonor.example

import android.app.Activity
import android.view.ViewGroup
import com.example.backend.BackendServer
import com.example.offerwallsdk.unity.UnityOfferwallBridge
import com.google.android.material.tabs.TabLayout
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val GAME_OBJECT = "OfferwallManager"
const val APP_ID = "com.solvevik.bloodhonor"
const val CLIENT_ID = "bloodhonor"
const val PLAYER_ID = "player-42"
const val API_KEY = "bh-local-api-key"

/**
 * Does the game's part for the offerwall SDK, and no more: the backend replacement runs on
 * 127.0.0.1 (a free port) and the SDK is pointed at it, the game's Activity is Unity's current
 * activity, and each step calls UnityOfferwallBridge as the game's C# does, waiting for the
 * UnitySendMessage that answers it (UnityPlayer prints each one). [settle] runs what the SDK
 * posted to the main thread, as the 20 ms between two of its calls pass. The player in front of
 * the offerwall screen is [playOffer].
 *
 * One function per step; later parts (antifraud, native ads, debug panel) add their own.
 */
class GameHostExample(
    val activity: Activity,
    val backend: BackendServer = BackendServer.fromFile(),
    private val settle: () -> Unit = {}
) {

    init {
        backend.start().pointSdkHere()
        UnityPlayer.currentActivity = activity
    }

    fun initialize() = UnityOfferwallBridge.initialize(GAME_OBJECT, CLIENT_ID, PLAYER_ID, APP_ID)

    fun setApiKeyAndEnvironment(apiKey: String = API_KEY, environment: String = "LIVE") {
        UnityOfferwallBridge.setEllavexApiKey(apiKey)
        UnityOfferwallBridge.setEnvironment(environment)
    }

    fun enableTracking() = UnityOfferwallBridge.enableTracking()

    fun setCustomProperties(json: String = """{"level":12,"vip":true}""") = UnityOfferwallBridge.setCustomPropertiesFromJson(json)

    fun previewConfigRequest(): String =
        UnityOfferwallBridge.getConfigRequestPreview(CLIENT_ID, APP_ID).also { println("Config request preview: $it") }

    fun fetchConfig() = call("OnConfigFetched", "OnConfigFetchFailed") { UnityOfferwallBridge.fetchConfig(CLIENT_ID, APP_ID) }

    /**
     * Waits until the providers have reported and the first availability snapshot (a tracking event,
     * see [enableTracking]) has come, after which a show is accepted. Returns the messages it brought.
     */
    fun initializeProviders(): List<Array<String>> {
        val mark = UnityPlayer.sentMessages.size
        UnityOfferwallBridge.initializeProviders()
        await(mark) { "providers_initialization_complete" in it[2] || it[2].startsWith("No provider plan") }
        val complete = mark + since(mark).indexOfFirst { "providers_initialization_complete" in it[2] }
        if (UnityOfferwallBridge.hasAnyProviderInitialized()) await(complete) { "providers_availability_snapshot" in it[2] }
        println("Available providers: ${UnityOfferwallBridge.getAvailableProviders()}")
        return since(mark)
    }

    fun show(adSpace: String? = null, provider: String? = null) =
        call("OnOfferwallShow", "OnOfferwallShowFailed") { UnityOfferwallBridge.showWithProviderAndAdSpace(provider, adSpace) }

    /**
     * The player completes the offer on the offerwall screen that was opened and goes back to the
     * game, which forwards its onResume. Returns the messages this sent.
     */
    fun playOffer(): List<Array<String>> {
        val mark = UnityPlayer.sentMessages.size
        val wall = openStartedScreen()
        wall.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        wall.pause().stop().destroy()
        onResume()
        return since(mark)
    }

    fun onPause() = UnityOfferwallBridge.onPause().also { settleFor(300) }

    fun onResume() = UnityOfferwallBridge.onResume().also { settleFor(300) }

    /** The game closes the offerwall itself; the availability re-check answers. */
    fun close() = call("OnOfferwallAvailabilityChanged", "OnOfferwallClose", timeoutMs = 1500) { UnityOfferwallBridge.close() }

    fun failoverToNext() = call("OnOfferwallInitialized", "OnOfferwallInitializationFailed") { UnityOfferwallBridge.failoverToNext() }

    fun runNetworkDiagnostics() =
        call("OnNetworkDiagnosticsComplete", timeoutMs = 60_000) { UnityOfferwallBridge.runNetworkDiagnostics() }

    /** The game turns debugging on and opens the SDK's debug panel over its Activity; the player looks at it and closes it. */
    fun showDebugPanel() {
        UnityOfferwallBridge.setDebuggingEnabled(true)
        UnityOfferwallBridge.showDebugPanel()
        val panel = openStartedScreen()
        val tabs = panel.get().findViewById<TabLayout>(com.example.offerwall.debug.R.id.tabLayout)
        println("Debug panel: ${panel.get().javaClass.name}, tabs ${(0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text }}")
        panel.pause().stop().destroy()
    }

    /** Builds the screen that was started last over the game's Activity (or from the app), as the device shows it. */
    private fun openStartedScreen(): ActivityController<out Activity> {
        val intent = shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
    }

    fun printState() {
        println("Segment: ${UnityOfferwallBridge.getLastSegmentName()}, config source: ${UnityOfferwallBridge.getLastConfigSource()}")
        println("Provider plan: ${UnityOfferwallBridge.getProviderPlan()}")
        println("Experiments: ${UnityOfferwallBridge.getLastExperimentAssignments()}")
    }

    fun stop() = backend.stop()

    /** Runs [block] and returns the first message to one of [methods] it brings (or a TIMEOUT entry). */
    fun call(vararg methods: String, timeoutMs: Long = 20_000, block: () -> Unit): Array<String> {
        val mark = UnityPlayer.sentMessages.size
        block()
        return await(mark, timeoutMs) { it[1] in methods } ?: arrayOf(GAME_OBJECT, "TIMEOUT", methods.joinToString())
    }

    fun since(mark: Int): List<Array<String>> = synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.drop(mark) }

    fun await(mark: Int, timeoutMs: Long = 20_000, match: (Array<String>) -> Boolean): Array<String>? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            settle()
            since(mark).firstOrNull(match)?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    fun settleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { settle(); Thread.sleep(20) }
    }
}

/** The reward message's fields, e.g. "Tapjoy Coins 100". */
fun rewardOf(message: Array<String>): String = JSONObject(message[2]).let { "${it.getString("provider")} ${it.getString("currency")} ${it.getInt("amount")}" }
