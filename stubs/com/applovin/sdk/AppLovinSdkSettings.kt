// Stand-in for the AppLovin SDK's settings (com.applovin.sdk.AppLovinSdkSettings): only the settings the project sets.
package com.applovin.sdk

import android.content.Context

class AppLovinSdkSettings(context: Context) {
    private var creativeDebugger = false
    private var verboseLogging = false
    var testDeviceAdvertisingIds: List<String> = emptyList()
    var initializationAdUnitIds: List<String> = emptyList()
    val extraParameters = HashMap<String, String>()

    fun setCreativeDebuggerEnabled(enabled: Boolean) {
        creativeDebugger = enabled
    }

    /**
     * Only stored in this stub and never read, whereas AppLovin then logs verbosely.
     */
    fun setVerboseLogging(enabled: Boolean) {
        verboseLogging = enabled
    }

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }
}
