package com.example.offerwallsdk

/**
 * Read-only snapshots of SDK state, plus setters that change debug overrides.
 */
interface DebugBridge {
    val cachedConfig: CachedConfigInfo?
    val lastConfigSource: String?
    val pendingEvents: List<PendingEventInfo>
    val lastExperimentAssignments: List<OfferwallSdk.ExperimentAssignment>
    val customPropertyDebugState: Map<String, OfferwallSdk.DebugCustomProperty>
    val experimentOverrides: Map<String, String>

    fun setCustomPropertyOverride(key: String, value: String?)
    fun setCustomPropertyInhibited(key: String, inhibited: Boolean)
    fun clearCustomPropertyOverrides()
    /**
     * The group is nullable, so callers may pass null in place of a group.
     */
    fun setExperimentOverride(experimentName: String, group: String?)
    fun clearExperimentOverrides()
}
