package com.drabenex.xmediator.core.domain.consent

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.drabenex.xmediator.core.api.entities.ConsentInformation

/** Where the publisher's consent settings are kept; the child-directed flag persists in a DataStore once one is set. */
internal interface ConsentInformationRepository {
    suspend fun save(consentInformation: ConsentInformation)

    suspend fun get(): ConsentInformation

    fun getSync(): ConsentInformation

    fun updateEconomicArea(economicArea: String)

    fun getEconomicArea(): String?

    suspend fun cleanSavedIsChildDirected()

    suspend fun setDataStore(dataStore: DataStore<Preferences>)
}

/** The IAB consent strings a CMP stored; each null when absent. */
internal data class CMPConsent(
    val gdprApplies: Int?,
    val tcfConsentString: String?,
    val uspConsentString: String?
) {
    companion object {
        fun empty() = CMPConsent(null, null, null)
    }
}

/** The publisher's consent settings together with the CMP's strings and the economic area. */
internal data class CMPEnrichedConsent(
    val consent: ConsentInformation,
    val cmpConsent: CMPConsent,
    val economicArea: String?
)

internal interface CMPEnrichedConsentRepository {
    suspend fun get(): CMPEnrichedConsent
}

/** The consent settings as shown to the publisher (in the debugging suite). */
interface ConsentInfoProvider {
    fun getConsentInformation(): ConsentInformation
}
