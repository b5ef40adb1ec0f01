package com.example.offerwallsdk.unity

import com.example.backend.BackendServer
import com.example.offerwallsdk.OfferwallSdk
import com.solvevik.bloodhonor.example.GameHostExample
import com.solvevik.bloodhonor.example.newGameHostExample
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Before

/** Each test is a new start of the game: the SDK forgets its memory (the app's files are new too) and a backend starts. */
abstract class GameHostJobs {
    lateinit var game: GameHostExample

    open fun backend() = BackendServer.fromFile()

    @Before
    fun start() {
        forget()
        game = newGameHostExample(backend())
        game.initialize()
    }

    /** What the SDK still has scheduled (a re-check 500 ms after a close) runs, and the next test starts fresh too. */
    @After
    fun stop() {
        game.settleFor(600)
        game.stop()
        forget()
    }

    private fun forget() {
        OfferwallSdk.setProviderPlan(emptyList())
        OfferwallSdk.clearCustomProperties()
        val fresh = mapOf(
            "eventPusher" to null, "eventQueue" to null, "configCache" to null, "applicationContext" to null, "cachedXifa" to null,
            "ellavexApiKeyOverride" to null, "listener" to null, "offerwallBlock" to null, "publisherUserId" to null,
            "debuggingStatusFromBackend" to null, "initialized" to false, "lastKnownAvailability" to false,
            "lifecycleIdFromAvailability" to false, "debuggingStatusActive" to false,
            "experimentOverrides" to emptyMap<String, String>(), "experimentOverrideIds" to emptyMap<String, String>()
        )
        fresh.forEach { (name, value) -> OfferwallSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
    }

    fun messages(mark: Int) = game.since(mark).map { it[1] }

    val mark get() = UnityPlayer.sentMessages.size
}
