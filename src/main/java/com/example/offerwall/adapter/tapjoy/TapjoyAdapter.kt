package com.example.offerwall.adapter.tapjoy

import com.example.offerwall.adapter.api.OfferwallAdapter
import com.example.offerwall.adapter.api.OfferwallProviderImpl

/**
 * Adapter for Tapjoy offerwall provider.
 *
 * This adapter is discovered via ServiceLoader and registered automatically
 * when the Tapjoy adapter module is included in the project.
 */
class TapjoyAdapter : OfferwallAdapter {

    override fun getProviderName(): String = "Tapjoy"

    /**
     * ProviderRegistry uppercases every key, so all three entries end up as the single registry
     * key TAPJOY.
     */
    override fun getSupportedKeys(): List<String> = listOf(
        "TAPJOY",
        "tapjoy",
        "Tapjoy"
    )

    override fun createProvider(): OfferwallProviderImpl = TapjoyProvider()
}
