// Stand-in for the AppLovin SDK (com.applovin.sdk): one SDK instance per SDK key, built with its
// settings; initializeSdk calls the listener back. Only what the project calls.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor(val sdkKey: String, val settings: AppLovinSdkSettings) {
    fun interface SdkInitializationListener {
        fun onSdkInitialized()
    }

    var mediationProvider: String? = null
    private var pluginVersion: String? = null

    fun setPluginVersion(version: String) {
        pluginVersion = version
    }

    fun initializeSdk(listener: SdkInitializationListener) {
        listener.onSdkInitialized()
    }

    companion object {
        private val instances = HashMap<String, AppLovinSdk>()

        /** The instance for [sdkKey] (created on first use with [settings]); the key must not be blank. */
        @JvmStatic
        fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context): AppLovinSdk {
            require(sdkKey.isNotBlank()) { "AppLovin SDK key is blank" }
            return synchronized(instances) { instances.getOrPut(sdkKey) { AppLovinSdk(sdkKey, settings) } }
        }
    }
}
