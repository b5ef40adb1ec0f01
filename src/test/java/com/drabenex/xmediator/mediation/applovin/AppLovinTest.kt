package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.example.newAdaptersExample
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinTest {
    private val example = newAdaptersExample()

    @Test
    fun `the SDK is initialised once per key, another key only with the bypass`() = runBlocking {
        // The first init bypasses, as the initializer may keep a key from an earlier test. With the
        // bypass, the SDK already initialised is taken for the other key too.
        assertEquals(listOf(true, true, false, true), listOf(
            example.appLovin("AL-KEY-1", byPass = true),
            example.appLovin("AL-KEY-1"),
            example.appLovin("AL-KEY-2"),
            example.appLovin("AL-KEY-2", byPass = true),
        ))
        assertEquals(
            listOf("isInitialized: true", "isInitialized: ReInitialization", "isInitialized: true"),
            example.lines.drop(1).map { it.substringAfter("[AppLovin] ") }
        )
    }

    @Test
    fun `an ad unit holds one live ad until that ad is removed`() {
        example.maxPreloadedAd()
        assertEquals(listOf(true, false, false, true), example.lines.map { it.endsWith("true") })
    }
}
