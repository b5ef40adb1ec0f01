package com.example.offerwall.adapter.norrovia

import com.example.offerwall.adapter.api.OfferwallAdapter
import com.example.offerwall.adapter.api.OfferwallAdapterFactory

class NorroViaAdapterFactory : OfferwallAdapterFactory {
    /**
     * Each call builds a fresh NorroViaAdapter; no instance is shared.
     */
    override fun createAdapter(): OfferwallAdapter = NorroViaAdapter()
}
