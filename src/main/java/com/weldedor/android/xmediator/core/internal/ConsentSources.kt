package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent

/** Answers consent questions (GDPR applicability: 1 yes, 0 no, -1 unknown; purpose and vendor consents by index). */
internal interface ConsentSource {
    fun getConsentCountry(): String?

    fun getGdprApplies(): Int

    fun hasPurposeConsent(i: Int): Boolean?

    fun hasVendorConsent(i: Int): Boolean?

    fun getConsentSource(): String?

    fun getConsentVersion(): String?
}

internal typealias ConsentProvider = ConsentSource

/** The CMP-enriched consent, read without suspending. */
internal interface ConsentRepository {
    fun getCmpConsent(): CMPEnrichedConsent
}
