/*
 * Bridges FairBid's start callbacks to a suspended initialisation. The SafeContinuation resumes
 * with success when mediation starts, or with AdapterLoadError.Initialization when it fails, after
 * the time taken or the failure has been logged. Start events for single networks are only logged
 * and never resume it.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork

/** Ends the initialisation that InitStarter began: started, or Initialization on failure. */
internal class InitListener(
    private val safeContinuation: SafeContinuation<Either<AdapterLoadError, Unit>>,
    private val startTime: Long
) : FairBidListener {
    override fun mediationStarted() {
        // startTime must come from System.currentTimeMillis: a start at 1000 that resolves at 1350
        // logs 350 ms.
        XMediatorLogger.info(Category.fairBid) { "mediationStarted in ${System.currentTimeMillis() - startTime} ms" }
        safeContinuation.resume(success(Unit))
    }

    override fun mediationFailedToStart(errorMessage: String, errorCode: Int) {
        XMediatorLogger.error(Category.fairBid) { "mediationFailedToStart: $errorMessage ($errorCode)" }
        // The SDK's message and code reach only the log; the caller sees just Initialization.
        safeContinuation.resume(error(AdapterLoadError.Initialization))
    }

    override fun onNetworkStarted(network: MediatedNetwork) {
        XMediatorLogger.debug(Category.fairBid, OnNetworkStartedLog(network))
    }

    override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) {
        XMediatorLogger.debug(Category.fairBid) { "onNetworkFailedToStart network ${network.name}: $errorMessage" }
    }
}
