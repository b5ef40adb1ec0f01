/*
 * Holds one session's behavior metrics and turns them into validation issues using fixed cutoffs;
 * riskScore, screensVisited and sessionDurationMs are carried along but never checked by toIssues.
 */
package com.ellavex.antifraud.model

/**
 * Behavior analysis result
 */
data class BehaviorAnalysisResult(
    val timeSinceInstallMs: Long,
    val timeInAppBeforeAdMs: Long,
    val screensVisited: Int,
    val adRequestCount: Int,
    val adRequestRate: Float,
    val sessionDurationMs: Long,
    val riskScore: Float
) {
    /**
     * Each check is independent, so zero to three issues come back in the order install, timing,
     * rate; 30000 ms since install with rate 0.6 yields NEW_INSTALL then HIGH_AD_REQUEST_RATE.
     */
    fun toIssues(): List<ValidationIssue> = buildList {
        if (timeSinceInstallMs < 60000) {
            add(ValidationIssue(
                code = "NEW_INSTALL",
                severity = ValidationIssue.Severity.LOW,
                message = "App was recently installed",
                metadata = mapOf("timeSinceInstallMs" to timeSinceInstallMs)
            ))
        }
        
        // Strict less-than: exactly 2000 ms raises nothing, while 1999 ms raises a MEDIUM issue.
        if (timeInAppBeforeAdMs < 2000) {
            add(ValidationIssue(
                code = "RAPID_AD_REQUEST",
                severity = ValidationIssue.Severity.MEDIUM,
                message = "Ad requested very quickly after app start",
                metadata = mapOf("timeInAppBeforeAdMs" to timeInAppBeforeAdMs)
            ))
        }
        
        // A rate of exactly 0.5 passes; the request count is added to the metadata next to the
        // rate.
        if (adRequestRate > 0.5f) {
            add(ValidationIssue(
                code = "HIGH_AD_REQUEST_RATE",
                severity = ValidationIssue.Severity.HIGH,
                message = "Abnormally high ad request rate",
                metadata = mapOf("rate" to adRequestRate, "count" to adRequestCount)
            ))
        }
    }
}
