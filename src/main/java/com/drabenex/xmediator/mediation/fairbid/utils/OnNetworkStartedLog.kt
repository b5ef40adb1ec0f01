/*
 * Builds the log message for a started mediated network from its name and version.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import com.fyber.fairbid.ads.mediation.MediatedNetwork

internal class OnNetworkStartedLog(val network: MediatedNetwork) : () -> String {
    override fun invoke(): String = "onNetworkStarted network ${network.name}:${network.version}"
}
