/*
 * Logs debug messages under the SEMAPHORE category, each prefixed with an optional tag.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal object SemaphoreLogger {

    private val SEMAPHORE_TAG = Category("SEMAPHORE")

    fun debug(tag: String, message: () -> String) =
        XMediatorLogger.debug(SEMAPHORE_TAG, {
            // Tag "A" with message "x" gives "A -> x". An empty tag gives just "x".
            StringBuilder()
                .append(if (tag.isEmpty()) "" else tag + " -> ")
                .append(message())
                .toString()
        })
}
