/*
 * Fixed log text for the system's running-low memory trim signal.
 */
package com.weldedor.android.xmediator.core.internal

internal object TrimMemoryLog : () -> String {
    override fun invoke() = "TRIM_MEMORY_RUNNING_LOW: The device is running low on memory."
}
