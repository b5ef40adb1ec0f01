/*
 * Lazy log text that names the placement's instance and says its bid ecpm was replaced by the
 * reported ecpm, which may be null.
 */
package com.weldedor.android.xmediator.core.internal

internal class EcpmReplacedLog(private val placement: SuccessEvent, private val bid: WaterfallEntry, private val reportedEcpm: Float?) : () -> String {

    override fun invoke(): String = "${placement.instance.config.name} ecpm=${bid.ecpm} was replaced by the reported_ecpm=$reportedEcpm"
}
