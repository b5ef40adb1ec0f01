/*
 * Holds the outcome of an anti-fraud check with a derived safety flag and a log summary. The
 * factory pass gives a valid zero-risk result recommending GHOST, while fail gives an invalid one
 * that defaults to BLOCK; both leave the three analyses null.
 */
package com.ellavex.antifraud.model

/**
 * Resultado final de la validación anti-fraud sobre una acción específica.
 */
data class ValidationResult(
    val isValid: Boolean,
    val issues: List<ValidationIssue>,
    val riskScore: Float,
    val deviceIntegrity: DeviceIntegrityResult,
    val touchAnalysis: TouchAnalysisResult?,
    val sensorAnalysis: SensorAnalysisResult?,
    val behaviorAnalysis: BehaviorAnalysisResult?,
    val recommendedAction: ActionMode
) {
    /**
     * Both conditions must hold, and the bound is strict: a valid result with risk 0.5 is not
     * safe.
     */
    val isSafe: Boolean get() = isValid && riskScore < 0.5f

    fun summary(): String = buildString {
        // Uses the default locale with two decimals, so 0.456 prints as 0.46 or 0,46.
        append("ValidationResult(valid=$isValid, risk=${"%.2f".format(riskScore)}")
        if (issues.isNotEmpty()) {
            // Lists only issue codes, comma-separated; skipped when empty.
            append(", issues=[${issues.joinToString { it.code }}]")
        }
        append(")")
    }

    companion object {
        fun pass(deviceIntegrity: DeviceIntegrityResult) = ValidationResult(
            isValid = true,
            issues = emptyList(),
            riskScore = 0.0f,
            deviceIntegrity = deviceIntegrity,
            touchAnalysis = null,
            sensorAnalysis = null,
            behaviorAnalysis = null,
            recommendedAction = ActionMode.GHOST
        )

        fun fail(
            issues: List<ValidationIssue>,
            riskScore: Float,
            deviceIntegrity: DeviceIntegrityResult,
            recommendedAction: ActionMode = ActionMode.BLOCK
        ) = ValidationResult(
            isValid = false,
            issues = issues,
            riskScore = riskScore,
            deviceIntegrity = deviceIntegrity,
            touchAnalysis = null,
            sensorAnalysis = null,
            behaviorAnalysis = null,
            recommendedAction = recommendedAction
        )
    }
}
