/*
 * Maps a retry attempt number to one of three fixed TimeoutConfig sets, whose values grow larger
 * from FAST to PATIENT.
 */
package com.example.offerwallsdk.resilience

enum class TimeoutProfile(val config: TimeoutConfig) {
    FAST(
        TimeoutConfig(
            5_000,
            10_000,
            10_000
        )
    ),
    NORMAL(
        TimeoutConfig(
            15_000,
            20_000,
            20_000
        )
    ),
    PATIENT(
        TimeoutConfig(
            30_000,
            45_000,
            45_000
        )
    );

    companion object {
        /**
         * Attempt 1 gets FAST and attempt 2 gets NORMAL. Every other value, including 0 and
         * negative numbers, gets PATIENT.
         */
        fun forAttempt(attempt: Int): TimeoutProfile {
            return when (attempt) {
                1 -> FAST
                2 -> NORMAL
                else -> PATIENT
            }
        }
    }
}
