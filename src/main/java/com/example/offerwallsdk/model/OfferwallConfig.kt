package com.example.offerwallsdk.model

/**
 * The tapjoy through tyrads blocks have no defaults and must be passed, even as null; norroVia may
 * be omitted, and priority defaults to 0.
 */
data class OfferwallConfig(
    val provider: String,
    val placement: String,
    val userId: String,
    val publisherUserId: String? = null,
    val xifa: String,
    val gdprConsent: Boolean,
    val ccpaOptOut: Boolean,
    val tcfConsentString: String? = null,
    val usPrivacyString: String? = null,
    val subjectToGdpr: Boolean? = null,
    val tapjoy: TapjoyBlock?,
    val playtime: PlaytimeBlock?,
    val dt: DtBlock?,
    val ayet: AyetBlock?,
    val xsolla: XsollaBlock?,
    val tyrads: TyradsBlock?,
    val norroVia: NorroViaBlock? = null,
    val priority: Int = 0
)
