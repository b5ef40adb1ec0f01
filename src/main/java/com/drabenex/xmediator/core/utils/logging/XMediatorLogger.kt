/*
 * Writes SDK log lines to Android's log at debug, info, warn or error priority, tagged either with
 * a Category's name or with a plain string. Every level passes through log, which evaluates the
 * message lambda and hands the text to Log.println.
 */
package com.drabenex.xmediator.core.utils.logging

import android.util.Log

/** The SDK's log, written to Android's log with the category as tag; messages are built only when logged. */
object XMediatorLogger {
    fun debug(category: Category, message: () -> String) = log(Log.DEBUG, category.name, message)

    fun info(category: Category, message: () -> String) = log(Log.INFO, category.name, message)

    fun warning(category: Category, message: () -> String) = log(Log.WARN, category.name, message)

    fun error(category: Category, message: () -> String) = log(Log.ERROR, category.name, message)

    fun debug(category: String, message: () -> String) = log(Log.DEBUG, category, message)

    fun info(category: String, message: () -> String) = log(Log.INFO, category, message)

    fun warning(category: String, message: () -> String) = log(Log.WARN, category, message)

    fun error(category: String, message: () -> String) = log(Log.ERROR, category, message)

    /**
     * No level filtering happens here: every call evaluates its message and prints it.
     */
    private fun log(priority: Int, tag: String, message: () -> String) {
        Log.println(priority, tag, message())
    }
}
