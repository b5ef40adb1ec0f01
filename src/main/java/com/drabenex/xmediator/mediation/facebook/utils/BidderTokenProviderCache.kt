package com.drabenex.xmediator.mediation.facebook.utils

import android.content.Context
import com.facebook.ads.BidderTokenProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the Audience Network bidder token, fetched off the main thread once the cache knows the
 * application; until then there is no token (null).
 */
class BidderTokenProviderCache {
    @Volatile
    private var context: Context? = null
    private var token: String? = null
    private val mutex = Mutex()

    suspend fun initialize(context: Context) {
        this.context = context.applicationContext ?: context
    }

    suspend fun fetchBidderToken(): String? = mutex.withLock {
        token ?: context?.let { ctx ->
            withContext(Dispatchers.IO) { BidderTokenProvider.getBidderToken(ctx) }?.also { token = it }
        }
    }
}
