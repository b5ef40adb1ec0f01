/*
 * Reports the current WebView package name and version as info properties, with keys taken from
 * PropertyKeyMapper. setApplication must run before collectProperties can return anything, and
 * close clears that reference so later results are empty.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Application
import android.content.pm.PackageInfo
import androidx.webkit.WebViewCompat
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class WebViewInfoProvider : InfoProvider {

    private var application: Application? = null

    override fun collectProperties(infoLevel: InfoLevel): Map<String, Any> {
        if (!XMediatorToggles.trackWebViewProperties) return emptyMap()

        // With no application set there is no context to query, so nothing is reported.
        val app = application ?: return emptyMap()

        return try {
            val packageInfo: PackageInfo? = WebViewCompat.getCurrentWebViewPackage(app)
            // A null package info still yields both keys, each set to "unknown".
            val packageName = packageInfo?.packageName ?: "unknown"
            val packageVersion = packageInfo?.versionName ?: "unknown"

            mapOf(
                PropertyKeyMapper.keyOf(PropertyKey.WEB_VIEW_PACKAGE_NAME) to packageName,
                PropertyKeyMapper.keyOf(PropertyKey.WEB_VIEW_PACKAGE_VERSION) to packageVersion,
            )
        } catch (exception: Exception) {
            // Any exception is logged as a warning and swallowed, so the caller gets an empty map
            // instead of an error.
            XMediatorLogger.warning(Category.default) {
                "Could not read WebView package info: $exception"
            }
            emptyMap()
        }
    }

    override fun setApplication(application: Application) {
        this.application = application
    }

    override fun close() {
        application = null
    }
}
