/*
 * Builds a log line from the wrapped exception's message; a null message is printed as "null".
 */
package com.weldedor.android.xmediator.core.internal

internal class WebViewInfoException(private val exception: Exception) : () -> String {
    override fun invoke(): String = "Error retrieving webview info: ${exception.message}"
}
