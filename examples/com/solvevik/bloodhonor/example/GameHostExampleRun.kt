/*
 * Runs the GameHostExample steps once, in an order the steps rely on, on a Robolectric Activity
 * whose active network reports validated Wi-Fi internet. Each settle advances the main looper by
 * 20 ms, so work the SDK posts with a delay comes due while await and settleFor poll. The backend
 * is stopped even when a step throws.
 */
package com.solvevik.bloodhonor.example

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.example.backend.BackendServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs [GameHostExample] under Robolectric: `mvn -B test -Dtest=GameHostExampleRun`.
 * Not a test: it prints each UnitySendMessage the game receives.
 */
@RunWith(RobolectricTestRunner::class)
class GameHostExampleRun {
    @Test
    fun run() {
        val game = newGameHostExample()
        try {
            game.initialize()
            game.setApiKeyAndEnvironment()
            game.enableTracking()
            game.setCustomProperties()
            game.previewConfigRequest()
            // fetchConfig must come before initializeAntifraud, which hands the last raw config
            // response to antifraud.
            game.fetchConfig()
            game.printState()
            game.initializeAntifraud()
            game.executeAntifraudAction("request-1", "shop")
            game.initializeNativeAds()
            game.requestNativeAd("level_end")
            game.showNativeAd()
            game.playNativeVideo(25, 50, 75, 100)
            game.clickNativeAd()
            game.showDebugPanel()
            // enableTracking ran earlier, so the availability snapshot this waits for can arrive;
            // show is accepted only after it.
            game.initializeProviders()
            game.show()
            // playOffer builds the screen started last, so it must directly follow show.
            game.playOffer()
            game.close()
            game.onPause()
            game.onResume()
            game.failoverToNext()
            game.runNetworkDiagnostics()
        } finally {
            game.stop()
        }
    }
}

/** The game's Activity, started under Robolectric on a device whose Wi-Fi reaches the internet, as the example's host. */
fun newGameHostExample(backend: BackendServer = BackendServer.fromFile()): GameHostExample {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val connectivity = activity.getSystemService(ConnectivityManager::class.java)
    val online = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // Without these capabilities on the active network, code that reads them would see the device
    // as offline.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    return GameHostExample(activity, backend) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
}
