package com.example.offerwall.adapter.norrovia

import com.example.offerwall.adapter.api.OfferwallAdapter
import com.example.offerwall.adapter.api.OfferwallProviderImpl

/**
 * NorroVia offerwall adapter.
 *
 * Provider key variants accepted for NorroVia:
 * - NORROVIA, norrovia, NorroVia, my_chips, my-chips
 * - MAF, maf
 */
class NorroViaAdapter : OfferwallAdapter {
    override fun getProviderName(): String = "NorroVia"
    /**
     * Each casing and separator variant is listed separately, alongside the MAF aliases.
     */
    override fun getSupportedKeys(): List<String> = listOf(
        "NORROVIA", "norrovia", "NorroVia", "my_chips", "my-chips",
        "MAF", "maf"
    )
    /**
     * Every call returns a new NorroViaProvider instance.
     */
    override fun createProvider(): OfferwallProviderImpl = NorroViaProvider()
}
