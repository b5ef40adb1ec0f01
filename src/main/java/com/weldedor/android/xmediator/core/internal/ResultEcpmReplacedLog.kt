/*
 * Lazy log text saying a result's ecpm was replaced by the reported ecpm, which prints as null
 * when absent.
 */
package com.weldedor.android.xmediator.core.internal

internal class ResultEcpmReplacedLog(private val result: InstanceResult, private val reportedEcpm: Float?) : () -> String {

    override fun invoke(): String = "${result.name} ecpm=${result.ecpm} was replaced by the reported_ecpm=$reportedEcpm"
}
