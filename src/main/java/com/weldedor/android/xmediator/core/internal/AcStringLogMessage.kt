/*
 * Builds, only when invoked, a log message containing the stored ACString.
 */
package com.weldedor.android.xmediator.core.internal

internal class AcStringLogMessage(
    private val lastAcString: String
)  : () -> Any {

    override fun invoke(): Any {
        return "Inform last ACString: $lastAcString"
    }
}
