package com.example.offerwall.adapter.api

/**
 * Ties a provider name and its credential blocks to a provider builder.
 */
interface OfferwallAdapter {
    /**
     * Credentials blocks (registry keys) this adapter reads.
     */
    fun getSupportedKeys(): List<String>
    fun getProviderName(): String
    fun createProvider(): OfferwallProviderImpl
}
