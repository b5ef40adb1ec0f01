/*
 * Supplies one fixed log message lazily through a no-argument invoke.
 */
package com.weldedor.android.xmediator.core.internal

object AddSuccessNoInstanceLog : () -> String {
    override fun invoke(): String = "adding success instance without current instance"
}
