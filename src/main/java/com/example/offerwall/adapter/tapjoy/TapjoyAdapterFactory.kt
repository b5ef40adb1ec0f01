package com.example.offerwall.adapter.tapjoy

import com.example.offerwall.adapter.api.OfferwallAdapter
import com.example.offerwall.adapter.api.OfferwallAdapterFactory

/**
 * Factory for creating TapjoyAdapter instances.
 *
 * This factory is discovered via ServiceLoader.
 */
class TapjoyAdapterFactory : OfferwallAdapterFactory {

    /**
     * Declared to return the interface, so callers see only OfferwallAdapter. Each call builds a
     * new TapjoyAdapter.
     */
    override fun createAdapter(): OfferwallAdapter {
        return TapjoyAdapter()
    }
}
