/*
 * Builds a combined consent view from three sources. These are the IAB TCF and US Privacy values
 * in the app's default shared preferences, the consent information repository, and its economic
 * area. The CMP strings are read on the IO dispatcher, and only when their toggle is on.
 */
package com.drabenex.xmediator.core.domain.consent

import android.content.Context
import android.content.SharedPreferences

import com.drabenex.xmediator.core.utils.XMediatorToggles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocalCMPEnrichedConsentRepository(
    private val context: Context,
    private val consentInformationRepository: ConsentInformationRepository
) : CMPEnrichedConsentRepository {

    /**
     * Opened on first read; packageName plus "_preferences" is the name of the app's default
     * shared preferences file.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences(
            context.applicationContext.packageName +
                "_preferences", Context.MODE_PRIVATE
        )
    }

    override suspend fun get(): CMPEnrichedConsent {
        val cmpConsent = getCMPConsentStrings()
        // The economic area is read separately and is null if updateEconomicArea was never called.
        val consentInformation = consentInformationRepository.get()
        return CMPEnrichedConsent(
            consent = consentInformation,
            cmpConsent = cmpConsent,
            economicArea = consentInformationRepository.getEconomicArea()
        )
    }

    private suspend fun getCMPConsentStrings(): CMPConsent =
        withContext(Dispatchers.IO) {
            if (!XMediatorToggles.isCMPConsentStringEnabled) {
                CMPConsent.empty()
            } else {
                // A missing key returns the sentinel, which becomes null, while a stored 0 or 1
                // passes through as is.
                val gdprValue =
                    sharedPreferences.getInt("IABTCF_gdprApplies", GDPR_APPLIES_NO_VALUE)

                CMPConsent(
                    gdprApplies = if (gdprValue != GDPR_APPLIES_NO_VALUE) {
                        gdprValue
                    } else {
                        null
                    },
                    tcfConsentString = sharedPreferences.getString("IABTCF_TCString", null),
                    uspConsentString = sharedPreferences.getString("IABUSPrivacy_String", null),
                )
            }
        }

    companion object {
        /**
         * Sentinel for a missing gdprApplies key, kept apart from the real values 0 and 1.
         */
        private const val GDPR_APPLIES_NO_VALUE = -1
    }
}
