package com.example.offerwallsdk.resilience

/**
 * SDK operation mode enum.
 */
enum class SdkOperationMode {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo results.
     */
    NORMAL,
    DEGRADED,
    EMERGENCY,
    OFFLINE
}
