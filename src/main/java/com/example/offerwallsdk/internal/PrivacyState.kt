/*
 * Consent values, where null means absent or unknown.
 */
package com.example.offerwallsdk.internal

internal data class PrivacyState(
    val tcfConsentString: String? = null,
    val usPrivacyString: String? = null,
    val subjectToGdpr: Boolean? = null
)
