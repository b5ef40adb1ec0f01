/*
 * One finding with a code, a severity and a message, plus metadata that defaults to empty.
 */
package com.ellavex.antifraud.model

/**
 * Individual validation issue
 */
data class ValidationIssue(
    val code: String,
    val severity: Severity,
    val message: String,
    val metadata: Map<String, Any> = emptyMap()
) {
    /**
     * Declared from least to most severe.
     */
    enum class Severity {
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }
}
