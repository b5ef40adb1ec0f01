/*
 * Builds a log line lazily, prefixing the detail text with the manager's label, waterfall id and
 * uuid.
 */
package com.weldedor.android.xmediator.core.internal

class LogMessageBuilder(
    private val manager: WaterfallManager, private val detail: () -> String
) : () -> String {

    override fun invoke(): String = "${manager.debugLabel} (lid:(${manager.waterfallId}) " +
            "(${manager.uuid}) ${detail()}"
}
