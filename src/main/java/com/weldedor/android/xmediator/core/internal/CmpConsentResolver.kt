package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * CMP-aware decorator for ConsentSource.
 *
 * Delegates to the inner consentResolver and, when the matching toggle is
 * enabled and the resolver has no consent country, answers GDPR applicability
 * and consent questions from the CMP-enriched consent data.
 */
internal class CmpConsentResolver(
    private val consentResolver: ConsentProvider,
    private val cmpEnrichedConsentRepository: ConsentRepository
) : ConsentSource {
    /**
     * Country, source and version always come from the inner resolver. CMP data never overrides
     * them.
     */
    override fun getConsentCountry(): String? = consentResolver.getConsentCountry()

    /**
     * The toggle is on and there is no consent country. Then "eea" gives 1, a null economic area
     * gives -1, and any other value gives 0.
     */
    override fun getGdprApplies(): Int =
        if (XMediatorToggles.gdprAppliesByEconomicAreaEnabled && consentResolver.getConsentCountry() == null) {
            when (cmpEnrichedConsentRepository.getCmpConsent().economicArea) {
                "eea" -> 1
                null -> -1
                else -> 0
            }
        } else {
            consentResolver.getGdprApplies()
        }

    /**
     * In the CMP case the index is ignored: the single hasUserConsent flag answers every purpose.
     */
    override fun hasPurposeConsent(i: Int): Boolean? =
        if (XMediatorToggles.hasConsentByHasUserConsentEnabled && consentResolver.getConsentCountry() == null) {
            cmpEnrichedConsentRepository.getCmpConsent().consent.hasUserConsent
        } else {
            consentResolver.hasPurposeConsent(i)
        }

    /**
     * Same rule as for purposes: every vendor gets the same hasUserConsent answer.
     */
    override fun hasVendorConsent(i: Int): Boolean? =
        if (XMediatorToggles.hasConsentByHasUserConsentEnabled && consentResolver.getConsentCountry() == null) {
            cmpEnrichedConsentRepository.getCmpConsent().consent.hasUserConsent
        } else {
            consentResolver.hasVendorConsent(i)
        }

    override fun getConsentSource(): String? = consentResolver.getConsentSource()

    override fun getConsentVersion(): String? = consentResolver.getConsentVersion()
}
