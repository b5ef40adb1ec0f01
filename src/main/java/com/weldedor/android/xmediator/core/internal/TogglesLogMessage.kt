/*
 * Builds a log line listing XMediatorToggles.all, which is read again each time it is invoked.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.XMediatorToggles

internal object TogglesLogMessage : () -> String {
    override fun invoke(): String = "Toggles: ${XMediatorToggles.all}"
}
