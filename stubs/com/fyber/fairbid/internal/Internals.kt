// Stand-in for the FairBid SDK's internals (com.fyber.fairbid.internal): its debug log, the provider of
// the foreground activity, and the ad types. Only what the project's copies of SDK classes name.
package com.fyber.fairbid.internal

import android.util.Log

object Logger {
    @JvmStatic
    fun debug(message: String) {
        Log.d("FairBid", message)
    }
}

interface ActivityProvider

object Constants {
    enum class AdType { INTERSTITIAL, REWARDED, BANNER }
}
