/*
 * Builds a failed instance's debug log text only when invoked, from its network, elapsed
 * milliseconds and error.
 */
package com.weldedor.android.xmediator.core.internal

class InstanceFailureMessage(private val failure: FailureEvent) : () -> String {
    override fun invoke(): String =
        "${failure.resolutionInfo.entry.network} instance failed after ${failure.elapsedMillis} ms: ${failure.error}"
}
