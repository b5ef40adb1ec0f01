/*
 * Contract for objects that build an OfferwallAdapter through one no-argument call.
 */
package com.example.offerwall.adapter.api

interface OfferwallAdapterFactory {
    fun createAdapter(): OfferwallAdapter
}
