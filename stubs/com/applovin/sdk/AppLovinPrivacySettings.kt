// Stand-in for the AppLovin SDK's privacy settings (com.applovin.sdk.AppLovinPrivacySettings): kept per process.
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    @Volatile
    var hasUserConsent: Boolean? = null
        private set

    @Volatile
    var isDoNotSell: Boolean? = null
        private set

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        this.hasUserConsent = hasUserConsent
    }

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        isDoNotSell = doNotSell
    }
}
