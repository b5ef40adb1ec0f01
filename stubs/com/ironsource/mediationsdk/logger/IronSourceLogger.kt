// Stand-in for the ironSource SDK (com.ironsource.mediationsdk.logger): its error type and its log,
// to which the app may add loggers (b forwards each line at or above its level to a listener).
package com.ironsource.mediationsdk.logger

import java.util.concurrent.CopyOnWriteArrayList

class IronSourceError(val errorCode: Int, val errorMessage: String) {
    override fun toString() = "IronSourceError($errorCode, $errorMessage)"
}

abstract class IronSourceLogger(protected val debugLevel: Int) {
    enum class IronSourceTag { API, NATIVE, INTERNAL }

    abstract fun log(tag: IronSourceTag, message: String, logLevel: Int)
}

fun interface LogListener {
    fun onLog(tag: IronSourceLogger.IronSourceTag, message: String, logLevel: Int)
}

class b(private val listener: LogListener, debugLevel: Int) : IronSourceLogger(debugLevel) {
    override fun log(tag: IronSourceTag, message: String, logLevel: Int) {
        if (logLevel >= debugLevel) listener.onLog(tag, message, logLevel)
    }
}

class IronSourceLoggerManager private constructor() {
    private val loggers = CopyOnWriteArrayList<IronSourceLogger>()

    fun addLogger(logger: IronSourceLogger) {
        loggers += logger
    }

    internal fun log(tag: IronSourceLogger.IronSourceTag, message: String, logLevel: Int) {
        loggers.forEach { it.log(tag, message, logLevel) }
    }

    companion object {
        private val instance = IronSourceLoggerManager()

        @JvmStatic
        fun getLogger() = instance
    }
}
