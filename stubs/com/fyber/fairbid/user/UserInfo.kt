// Stand-in for the FairBid SDK (com.fyber.fairbid.user): the user's id and privacy settings, kept
// for the ad requests.
package com.fyber.fairbid.user

import android.content.Context

object UserInfo {
    @Volatile var gdprConsent: Boolean? = null
        private set
    @Volatile var iabUsPrivacyString: String? = null
        private set
    @Volatile var userId: String? = null
        private set

    @JvmStatic fun setGdprConsent(consent: Boolean, context: Context) { gdprConsent = consent }
    @JvmStatic fun setIabUsPrivacyString(privacyString: String, context: Context) { iabUsPrivacyString = privacyString }
    @JvmStatic fun setUserId(id: String) { userId = id }
}
