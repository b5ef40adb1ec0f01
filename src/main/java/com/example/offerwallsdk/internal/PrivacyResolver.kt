/*
 * Reads the IAB consent values that a consent tool stores in the default SharedPreferences and
 * packs them into a PrivacyState, turning blank strings into null.
 */
package com.example.offerwallsdk.internal

import android.content.Context

internal object PrivacyResolver {
    private const val KEY_TCF_STRING = "IABTCF_TCString"
    private const val KEY_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
    private const val KEY_US_PRIVACY = "IABUSPrivacy_String"

    fun resolve(context: Context): PrivacyState {
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        val tcfConsent = prefs.getString(KEY_TCF_STRING, null)
        val usPrivacy = prefs.getString(KEY_US_PRIVACY, null)
        // The GDPR flag is stored as an int; a missing key or any value other than 0 or 1 yields
        // null, meaning unknown.
        val gdprApplies = if (prefs.contains(KEY_TCF_GDPR_APPLIES)) {
            when (prefs.getInt(KEY_TCF_GDPR_APPLIES, -1)) {
                0 -> false
                1 -> true
                else -> null
            }
        } else {
            null
        }

        return PrivacyState(
            tcfConsentString = tcfConsent.takeIf { !it.isNullOrBlank() },
            usPrivacyString = usPrivacy.takeIf { !it.isNullOrBlank() },
            subjectToGdpr = gdprApplies
        )
    }
}
