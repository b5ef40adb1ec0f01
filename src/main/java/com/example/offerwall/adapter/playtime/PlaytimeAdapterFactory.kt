package com.example.offerwall.adapter.playtime

import com.example.offerwall.adapter.api.OfferwallAdapterFactory

/**
 * Factory for creating PlaytimeAdapter instances.
 *
 * This factory is discovered via ServiceLoader.
 */
class PlaytimeAdapterFactory : OfferwallAdapterFactory {

    /**
     * Each call builds a new adapter. The registry calls this once per factory during discovery.
     */
    override fun createAdapter(): PlaytimeAdapter {
        return PlaytimeAdapter()
    }
}
