package com.ellavex.antifraud.model

/**
 * Result of device integrity checks.
 */
data class DeviceIntegrityResult(
    /** Device fingerprint */
    val fingerprint: String,
    
    /** Whether the device appears to be rooted */
    val isRooted: Boolean,
    
    /** Whether the app is running on an emulator */
    val isEmulator: Boolean,
    
    /** Whether the app signature does not match the expected value */
    val isAppTampered: Boolean,
    
    /** The package installer source */
    val installSource: String?,
    
    /** Whether the install source is an allowed one */
    val isInstallSourceAllowed: Boolean,
    
    /** Specific root detection methods that matched */
    val rootDetectionMethods: List<String> = emptyList(),
    
    /** Specific emulator detection methods that matched */
    val emulatorDetectionMethods: List<String> = emptyList()
) {
    /**
     * Returns true if any integrity checks failed.
     */
    fun hasIntegrityIssues(): Boolean {
        // This is true exactly when toIssues() returns a non-empty list, so keep both methods in
        // step when adding a check.
        return isRooted || isEmulator || isAppTampered || !isInstallSourceAllowed
    }
    
    /**
     * Converts integrity results to validation issues.
     */
    fun toIssues(): List<ValidationIssue> = buildList {
        // Each flag adds at most one issue, in the fixed order rooted, emulator, tampered, install
        // source, so the list holds zero to four entries.
        if (isRooted) {
            add(
                ValidationIssue(
                    "DEVICE_ROOTED",
                    ValidationIssue.Severity.HIGH,
                    "Device appears to be rooted",
                    mapOf("methods" to rootDetectionMethods)
                )
            )
        }
        
        if (isEmulator) {
            add(
                ValidationIssue(
                    "DEVICE_EMULATOR",
                    ValidationIssue.Severity.HIGH,
                    "Device appears to be an emulator",
                    mapOf("methods" to emulatorDetectionMethods)
                )
            )
        }
        
        // This is the only CRITICAL issue and the only one without a details map.
        if (isAppTampered) {
            add(
                ValidationIssue(
                    "APP_TAMPERED",
                    ValidationIssue.Severity.CRITICAL,
                    "App signature does not match expected value"
                )
            )
        }
        
        if (!isInstallSourceAllowed) {
            add(
                ValidationIssue(
                    "INVALID_INSTALL_SOURCE",
                    ValidationIssue.Severity.MEDIUM,
                    "App was not installed from an allowed source",
                    mapOf("source" to (installSource ?: "unknown"))
                )
            )
        }
    }
}
