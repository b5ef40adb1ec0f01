/*
 * Holds the outcome of analysing one touch event, both raw readings and ready-made flags, and
 * turns it into ValidationIssue entries. toIssues checks each condition in a fixed order
 * (synthetic, accessibility, cooldown, frenzy, pressure) and appends one issue for each condition
 * that holds, so the list has zero to five entries.
 */
package com.ellavex.antifraud.model

/**
 * Result of touch event analysis
 */
data class TouchAnalysisResult(
    val isSynthetic: Boolean,
    val pressure: Float?,
    val size: Float?,
    val source: Int,
    val sourceName: String,
    val hasAccessibilityService: Boolean,
    val cooldownViolation: Boolean,
    val frenzyTapDetected: Boolean,
    val tapCount: Int,
    val timeSinceLastTap: Long
) {
    /**
     * Convert to validation issues
     */
    fun toIssues(): List<ValidationIssue> = buildList {
        // Only this check yields CRITICAL, and its metadata carries both the readable source name
        // and the numeric source id.
        if (isSynthetic) {
            add(ValidationIssue(
                code = "SYNTHETIC_TOUCH",
                severity = ValidationIssue.Severity.CRITICAL,
                message = "Touch event appears to be programmatically generated",
                metadata = mapOf(
                    "source" to sourceName,
                    "sourceId" to source
                )
            ))
        }

        if (hasAccessibilityService) {
            add(ValidationIssue(
                code = "ACCESSIBILITY_SERVICE_ACTIVE",
                severity = ValidationIssue.Severity.MEDIUM,
                message = "Accessibility service detected during touch event"
            ))
        }

        // The elapsed time goes into metadata so the caller can see how early the tap came.
        if (cooldownViolation) {
            add(ValidationIssue(
                code = "COOLDOWN_VIOLATION",
                severity = ValidationIssue.Severity.LOW,
                message = "Touch occurred before cooldown elapsed",
                metadata = mapOf("timeSinceLastTap" to timeSinceLastTap)
            ))
        }

        if (frenzyTapDetected) {
            add(ValidationIssue(
                code = "FRENZY_TAP_DETECTED",
                severity = ValidationIssue.Severity.MEDIUM,
                message = "Rapid tapping pattern detected",
                metadata = mapOf("tapCount" to tapCount)
            ))
        }

        // A null pressure skips this check. The bounds are literals here, so 0.005 or 1.2 is
        // flagged, while exactly 0.01 or 1.0 passes.
        if (pressure != null && (pressure < 0.01f || pressure > 1.0f)) {
            add(ValidationIssue(
                code = "ABNORMAL_PRESSURE",
                severity = ValidationIssue.Severity.MEDIUM,
                message = "Touch pressure outside normal human range",
                metadata = mapOf("pressure" to pressure)
            ))
        }
    }
}
