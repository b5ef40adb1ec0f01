/*
 * Holds one sensor analysis outcome and turns its flags and variances into validation issues.
 */
package com.ellavex.antifraud.model

/**
 * Internal sensor analysis result
 */
data class SensorAnalysisResult(
    val accelerometerAvailable: Boolean,
    val gyroscopeAvailable: Boolean,
    val motionLevel: Float,
    val accelerometerVariance: Float,
    val gyroscopeVariance: Float,
    val spoofingDetected: Boolean,
    val correlationScore: Float
) {
    /**
     * Returns zero, one or two issues, with spoofing listed before the static-accelerometer issue
     * when both apply. Example: spoofingDetected false, accelerometerAvailable true and
     * accelerometerVariance 0.0005 yield one MEDIUM STATIC_ACCELEROMETER issue.
     */
    fun toIssues(): List<ValidationIssue> {
        return buildList {
            if (spoofingDetected) {
                add(
                    ValidationIssue(
                        code = "SENSOR_SPOOFING",
                        severity = ValidationIssue.Severity.HIGH,
                        message = "Sensor data appears to be spoofed or synthetic",
                        metadata = mapOf(
                            "accelerometerVariance" to accelerometerVariance,
                            "gyroscopeVariance" to gyroscopeVariance,
                            "correlationScore" to correlationScore
                        )
                    )
                )
            }

            // The 0.001 cutoff is fixed here rather than read from
            // SensorValidationConfig.varianceThreshold. The availability check means a variance of
            // 0 with accelerometerAvailable false raises nothing.
            if (accelerometerVariance < 0.001f && accelerometerAvailable) {
                add(
                    ValidationIssue(
                        code = "STATIC_ACCELEROMETER",
                        severity = ValidationIssue.Severity.MEDIUM,
                        message = "Accelerometer readings are suspiciously static",
                        metadata = mapOf("variance" to accelerometerVariance)
                    )
                )
            }
        }
    }
}
