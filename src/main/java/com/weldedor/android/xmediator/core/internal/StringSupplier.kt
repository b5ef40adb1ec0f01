/*
 * Wraps a fixed string as a () -> String that returns it on every call.
 */
package com.weldedor.android.xmediator.core.internal

internal class StringSupplier(private val value: String) : () -> String {
    override fun invoke(): String {
        return value
    }
}
