/*
 * Declares what a debug tool can do with the SDK through this bridge. It can read the cached
 * config, the last config source, pending events, experiment assignments, custom property state
 * and experiment overrides. It can also set or clear overrides for custom properties and
 * experiments, and inhibit a single custom property.
 */
package com.example.offerwallsdk

interface DebugBridge {
    fun getCachedConfig(): CachedConfigInfo?
    fun getLastConfigSource(): String?
    fun getPendingEvents(): List<PendingEventInfo>
    fun getLastExperimentAssignments(): List<OfferwallSdk.ExperimentAssignment>
    fun getCustomPropertyDebugState(): Map<String, OfferwallSdk.DebugCustomProperty>
    fun getExperimentOverrides(): Map<String, String>

    fun setCustomPropertyOverride(key: String, value: String?)
    fun setCustomPropertyInhibited(key: String, inhibited: Boolean)
    fun clearCustomPropertyOverrides()
    fun setExperimentOverride(experimentName: String, group: String?)
    fun clearExperimentOverrides()
}
