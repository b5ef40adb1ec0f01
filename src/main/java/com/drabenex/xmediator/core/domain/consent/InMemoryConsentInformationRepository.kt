/*
 * Keeps the latest consent information in memory and persists only its child-directed flag to a
 * DataStore once one is supplied. save and get run under one mutex: save records the value, writes
 * or clears the stored flag, then rebuilds the snapshot. get merges in-memory hasUserConsent and
 * doNotSell with the stored flag. Each read refreshes a volatile snapshot, which getSync returns
 * without suspending.
 */
package com.drabenex.xmediator.core.domain.consent

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class InMemoryConsentInformationRepository(
    coroutineDispatchers: CoroutineDispatchers = CoroutineDispatchers()
) : ConsentInformationRepository {

    /**
     * Latest value from save or from the last merge in getUnlocked, and the input for the next
     * merge.
     */
    @Volatile
    private var currentConsentInformation: ConsentInformation? = null
    /**
     * Snapshot for getSync; written on every read and save so non-suspending callers see the last
     * merged result.
     */
    @Volatile
    private var savedConsentInformation: ConsentInformation? = null
    /**
     * Mutex is not reentrant, so save calls getUnlocked rather than get to avoid deadlocking on
     * its own lock.
     */
    private val mutex = Mutex()
    /**
     * Null until setDataStore; meanwhile stored-flag reads yield null and writes are skipped.
     */
    private var dataStore: DataStore<Preferences>? = null
    private var economicArea: String? = null

    init {
        // Fills the snapshot at construction; until this finishes, getSync returns a default
        // ConsentInformation.
        CoroutineScope(coroutineDispatchers.IO).launch { savedConsentInformation = get() }
    }

    override suspend fun save(consentInformation: ConsentInformation) {
        mutex.withLock {
            XMediatorLogger.info(Category.init) { "Saving consent information: $consentInformation" }
            currentConsentInformation = consentInformation
            persistIsChildDirected(consentInformation)
            // Re-reads so the snapshot reflects the merged result, not just the raw argument.
            savedConsentInformation = getUnlocked()
        }
    }

    override suspend fun get(): ConsentInformation = mutex.withLock { getUnlocked() }

    private suspend fun getUnlocked(): ConsentInformation {
        // With the toggle off, nothing is read or cached and defaults are returned.
        if (!XMediatorToggles.isConsentInformationEnabled) {
            return ConsentInformation()
        }

        // This local shadows the field; the branches below use this. to write the field itself.
        val savedConsentInformation = currentConsentInformation

        return when {
            // An explicit child-directed value in memory wins over the stored one
            savedConsentInformation?.isChildDirected != null -> {
                this.savedConsentInformation = savedConsentInformation
                savedConsentInformation
            }

            // Nothing saved this session, so only the stored flag is available, with the other
            // values left at defaults.
            savedConsentInformation == null -> {
                val isChildDirected = dataStore?.data
                    ?.map { preferences -> preferences[KEY_IS_CHILD_DIRECTED] }
                    ?.firstOrNull()

                ConsentInformation(
                    isChildDirected = isChildDirected,
                ).also {
                    currentConsentInformation = it
                    this.savedConsentInformation = it
                }
            }

            else -> {
                // A value without a child-directed flag keeps its other values and takes the flag
                // from the store, e.g. hasUserConsent true plus a stored true gives both true.
                val isChildDirected = dataStore?.data
                    ?.map { preferences -> preferences[KEY_IS_CHILD_DIRECTED] }
                    ?.firstOrNull()

                ConsentInformation(
                    hasUserConsent = savedConsentInformation.hasUserConsent,
                    doNotSell = savedConsentInformation.doNotSell,
                    isChildDirected = isChildDirected,
                ).also {
                    currentConsentInformation = it
                    this.savedConsentInformation = it
                }
            }
        }
    }

    override fun getSync() = savedConsentInformation ?: ConsentInformation()

    override fun updateEconomicArea(economicArea: String) {
        this.economicArea = economicArea
    }

    override fun getEconomicArea() = economicArea

    override suspend fun cleanSavedIsChildDirected() {
        dataStore?.edit { preferences -> preferences.remove(KEY_IS_CHILD_DIRECTED) }
    }

    override suspend fun setDataStore(dataStore: DataStore<Preferences>) {
        this.dataStore = dataStore
        // A value saved before the store existed is persisted now.
        currentConsentInformation?.let {
            persistIsChildDirected(it)
        }
    }

    private suspend fun persistIsChildDirected(consentInformation: ConsentInformation) {
        // Only true is stored; false removes the key, so a later read gives null rather than
        // false, and null leaves the store untouched.
        consentInformation.isChildDirected?.let { isChildDirected ->
            if (!isChildDirected) {
                cleanSavedIsChildDirected()
            } else {
                dataStore?.edit { preferences ->
                    preferences[KEY_IS_CHILD_DIRECTED] = isChildDirected
                }
            }
        }
    }

    companion object {
        internal val KEY_IS_CHILD_DIRECTED =
            booleanPreferencesKey("consent_information_is_child_directed")
    }
}
