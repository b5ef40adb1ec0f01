/*
 * Defers building the message until invoked, then prefixes it with the logger's tag in
 * parentheses.
 */
package com.weldedor.android.xmediator.core.internal

internal class PrefixedLog(private val logger: TaggedLogger, private val message: () -> String) : () -> String {
    override fun invoke(): String = "(${logger.tag}) ${message()}"
}
