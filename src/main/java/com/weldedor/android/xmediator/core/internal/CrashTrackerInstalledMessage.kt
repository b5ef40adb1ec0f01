/*
 * Supplies a fixed log line confirming the crash tracker install, as a () -> String.
 */
package com.weldedor.android.xmediator.core.internal

internal object CrashTrackerInstalledMessage : () -> String {
    override fun invoke(): String = "Installed crash tracker"
}
