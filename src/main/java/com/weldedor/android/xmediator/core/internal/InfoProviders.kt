package com.weldedor.android.xmediator.core.internal

import android.app.Application

/** How much device information a request carries. */
internal enum class InfoLevel { Basic, Full }

internal enum class PropertyKey(val key: String) {
    CARRIER("carrier"),
    WEB_VIEW_PACKAGE_NAME("webview_package_name"),
    WEB_VIEW_PACKAGE_VERSION("webview_package_version")
}

/** The name a device property is sent under. */
internal object PropertyKeyMapper {
    operator fun invoke(key: PropertyKey): String = keyOf(key)

    fun keyOf(key: PropertyKey): String = key.key
}

/**
 * A source of device properties. A provider is given the application (by [init] or
 * [setApplication]) and answers through [collectInfo] or [collectProperties]; the other forms answer
 * nothing.
 */
internal interface InfoProvider {
    fun init(application: Application) = setApplication(application)

    fun setApplication(application: Application) {}

    fun collectInfo(infoLevel: InfoLevel): Map<String, Any> = collectProperties(infoLevel)

    fun collectProperties(infoLevel: InfoLevel): Map<String, Any> = emptyMap()

    fun close()
}
