package com.example.offerwallsdk.resilience

/**
 * Interface for configuration cache
 */
interface ConfigCache {

    /**
     * Save configuration to cache
     */
    fun save(snapshot: ConfigSnapshot): Boolean

    /**
     * Load configuration from cache
     */
    fun load(): ConfigSnapshot?

    /**
     * Get age of cached config in milliseconds
     */
    fun getAge(): Long?

    /**
     * Check if cache is stale
     */
    fun isStale(maxAgeMs: Long): Boolean

    /**
     * Clear the cache
     */
    fun clear()
}
