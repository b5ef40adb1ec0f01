// Stand-in for the Moloco SDK's ad-cap counter contract and its coroutine scope (com.moloco.sdk.internal.adcap).
package com.moloco.sdk.internal.adcap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

interface AdCapCounter {
    suspend fun getRemainingImpressions(): Int?

    suspend fun recordCapReset()
}

object ScopeProvider {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getScope(): CoroutineScope = scope
}
