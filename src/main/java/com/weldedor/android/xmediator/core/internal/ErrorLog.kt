/*
 * Lazy log text built by error.formatError from a builder that starts with "Error: ".
 */
package com.weldedor.android.xmediator.core.internal

internal class ErrorLog(private val error: Exception) : () -> String {
    override fun invoke(): String {
        return error.formatError(StringBuilder("Error: "))
    }
}
