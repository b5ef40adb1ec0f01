/*
 * Starts the FairBid SDK as a function that takes a SafeContinuation, so wrapCallback can run it.
 * invoke configures the app id, applies the logging and child-directed settings, turns off auto
 * requesting, registers an InitListener that holds the continuation and the start time, and calls
 * start. It never completes the continuation itself.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import android.app.Activity
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Consent
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidInitParams
import com.fyber.FairBid
import kotlin.Unit

internal class InitStarter(
    private val initParams: FairBidInitParams,
    private val activity: Activity,
    private val consent: Consent
) : (SafeContinuation<Either<AdapterLoadError, Unit>>) -> Unit {
    override fun invoke(safeContinuation: SafeContinuation<Either<AdapterLoadError, Unit>>) {
        val startTime = System.currentTimeMillis()
        with(FairBid.configureForAppId(initParams.appId)) {

            if (initParams.verbose) {
                enableLogs()
            }

            // Only an explicit true counts; a null isChildDirected is treated like false.
            if (consent.isChildDirected == true) {
                disableAdvertisingId()
                setUserAChild(true)
            }
            disableAutoRequesting()
            withFairBidListener(InitListener(safeContinuation,startTime))
            start(activity)
        }
    }
}
