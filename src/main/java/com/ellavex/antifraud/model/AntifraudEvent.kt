/*
 * Builds a Moshi-serializable event that records one validation outcome together with app, device
 * and install context for analytics. The companion's fromValidation turns a ValidationResult plus
 * caller-supplied context into an event, choosing an event type by a fixed priority and flattening
 * the nested analyses into scalar fields. The timestamp defaults to the creation time.
 */
package com.ellavex.antifraud.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Antifraud event model for analytics and logging
 */
@JsonClass(generateAdapter = true)
data class AntifraudEvent(
    @Json(name = "event_type")
    val eventType: String,
    @Json(name = "placement_name")
    val placementName: String,
    @Json(name = "action_taken")
    val actionTaken: String,
    @Json(name = "user_id")
    val userId: String,
    @Json(name = "platform")
    val platform: String,
    @Json(name = "sdk_version")
    val sdkVersion: String,
    @Json(name = "app_version")
    val appVersion: String,
    @Json(name = "device_model")
    val deviceModel: String,
    @Json(name = "os_version")
    val osVersion: String,
    @Json(name = "installation_source")
    val installationSource: String?,
    @Json(name = "time_since_install_ms")
    val timeSinceInstallMs: Long,
    @Json(name = "time_in_app_before_ad_ms")
    val timeInAppBeforeAdMs: Long,
    @Json(name = "cooldown_ms")
    val cooldownMs: Long,
    @Json(name = "timestamp")
    val timestamp: Long = System.currentTimeMillis(),
    @Json(name = "risk_score")
    val riskScore: Float = 0f,
    @Json(name = "is_rooted")
    val isRooted: Boolean,
    @Json(name = "is_emulator")
    val isEmulator: Boolean,
    @Json(name = "tap_count")
    val tapCount: Int = 0,
    @Json(name = "motion_level")
    val motionLevel: Float = 0f,
    @Json(name = "issues")
    val issues: List<String> = emptyList()
) {
    /**
     * These strings are the only values fromValidation writes to eventType.
     */
    companion object {
        const val TYPE_VALIDATION_PASSED = "validation_passed"
        const val TYPE_BUFFER_TRIGGERED = "buffer_triggered"
        const val TYPE_BLOCK_TRIGGERED = "block_triggered"
        const val TYPE_GHOST_TRIGGERED = "ghost_triggered"
        const val TYPE_DEVICE_INTEGRITY_FAILED = "device_integrity_failed"
        const val TYPE_BEHAVIORAL_ANOMALY = "behavioral_anomaly"
        const val TYPE_SYNTHETIC_TOUCH_DETECTED = "synthetic_touch_detected"
        const val TYPE_SENSOR_SPOOFING_DETECTED = "sensor_spoofing_detected"
        
        /**
         * Create event from validation result
         */
        fun fromValidation(
            placementName: String,
            actionTaken: ActionMode,
            validation: ValidationResult,
            userId: String,
            platform: String,
            sdkVersion: String,
            appVersion: String,
            deviceModel: String,
            osVersion: String,
            installationSource: String?,
            timeSinceInstallMs: Long,
            timeInAppBeforeAdMs: Long,
            cooldownMs: Long
        ): AntifraudEvent {
            
            // The first matching branch wins, so order sets priority. Only the integrity branch
            // requires an invalid result. For example, a valid result whose touchAnalysis is
            // synthetic is still reported as synthetic_touch_detected, not validation_passed.
            val eventType = when {
                !validation.isValid && validation.deviceIntegrity.hasIntegrityIssues() -> 
                    TYPE_DEVICE_INTEGRITY_FAILED
                validation.touchAnalysis?.isSynthetic == true -> 
                    TYPE_SYNTHETIC_TOUCH_DETECTED
                validation.sensorAnalysis?.spoofingDetected == true -> 
                    TYPE_SENSOR_SPOOFING_DETECTED
                // The safe calls yield null when the analysis or its score is absent, and null ==
                // true is false, so the branch is skipped. The comparison is strict: a score of
                // exactly 0.7 does not match, while 0.71 does.
                validation.behaviorAnalysis?.riskScore?.let { it > 0.7f } == true -> 
                    TYPE_BEHAVIORAL_ANOMALY
                // A valid result only reaches this branch when none of the detections above fired.
                validation.isValid -> TYPE_VALIDATION_PASSED
                else -> when (actionTaken) {
                    ActionMode.BUFFER -> TYPE_BUFFER_TRIGGERED
                    ActionMode.BLOCK -> TYPE_BLOCK_TRIGGERED
                    ActionMode.GHOST -> TYPE_GHOST_TRIGGERED
                }
            }
            
            // The action is stored as its enum name, for example "GHOST". Missing touch or sensor
            // analyses become 0 and 0f. Issues are reduced to their codes. The timestamp is not
            // passed, so it takes the default current time when the event is built.
            return AntifraudEvent(
                eventType = eventType,
                placementName = placementName,
                actionTaken = actionTaken.name,
                userId = userId,
                platform = platform,
                sdkVersion = sdkVersion,
                appVersion = appVersion,
                deviceModel = deviceModel,
                osVersion = osVersion,
                installationSource = installationSource,
                timeSinceInstallMs = timeSinceInstallMs,
                timeInAppBeforeAdMs = timeInAppBeforeAdMs,
                cooldownMs = cooldownMs,
                riskScore = validation.riskScore,
                isRooted = validation.deviceIntegrity.isRooted,
                isEmulator = validation.deviceIntegrity.isEmulator,
                tapCount = validation.touchAnalysis?.tapCount ?: 0,
                motionLevel = validation.sensorAnalysis?.motionLevel ?: 0f,
                issues = validation.issues.map { it.code }
            )
        }
    }
}
