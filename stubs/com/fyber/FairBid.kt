// Stand-in for the FairBid SDK (com.fyber.FairBid): configuration and start. Start needs a numeric
// app id and an activity; the listener hears mediationStarted or mediationFailedToStart.
package com.fyber

import android.app.Activity
import com.fyber.fairbid.ads.FairBidListener

class FairBid private constructor(val appId: String) {
    var logsEnabled = false
        private set
    var advertisingIdDisabled = false
        private set
    var userAChild = false
        private set
    var autoRequesting = true
        private set
    private var listener: FairBidListener? = null

    fun enableLogs() = apply { logsEnabled = true }
    fun disableAdvertisingId() = apply { advertisingIdDisabled = true }
    fun setUserAChild(isChild: Boolean) = apply { userAChild = isChild }
    fun disableAutoRequesting() = apply { autoRequesting = false }
    fun withFairBidListener(listener: FairBidListener) = apply { this.listener = listener }

    fun start(activity: Activity) {
        if (appId.isEmpty() || !appId.all(Char::isDigit)) {
            listener?.mediationFailedToStart("Invalid app id: $appId", 1)
            return
        }
        started = this
        listener?.mediationStarted()
    }

    companion object {
        /** The configuration of the last successful start; ads are served only once started. Null again is a new app process. */
        @Volatile
        var started: FairBid? = null

        @JvmStatic
        fun configureForAppId(appId: String) = FairBid(appId)

        @JvmStatic
        fun assertStarted(): Boolean = started != null
    }
}
