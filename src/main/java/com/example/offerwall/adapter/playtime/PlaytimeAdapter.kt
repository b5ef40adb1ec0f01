package com.example.offerwall.adapter.playtime

import com.example.offerwall.adapter.api.OfferwallAdapter
import com.example.offerwall.adapter.api.OfferwallProviderImpl

/**
 * Adapter for Playtime (Adjoe) offerwall provider.
 *
 * This adapter is discovered via ServiceLoader and registered automatically
 * when the Playtime adapter module is included in the project.
 */
class PlaytimeAdapter : OfferwallAdapter {

    override fun getProviderName(): String = "Playtime"

    /**
     * ProviderRegistry uppercases every key, so these five entries collapse to two registry keys:
     * PLAYTIME and ADJOE.
     */
    override fun getSupportedKeys(): List<String> = listOf(
        "PLAYTIME",
        "playtime",
        "Playtime",
        "ADJOE",
        "adjoe"
    )

    override fun createProvider(): OfferwallProviderImpl = PlaytimeProvider()
}
