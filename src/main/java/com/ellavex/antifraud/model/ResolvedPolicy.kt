/*
 * Holds the settled policy values, built either by copying a DefaultPolicy or as a fixed disabled
 * set. The two factories differ only in their inputs. fromDefault takes its values from the given
 * policy, while disabled uses constants.
 */
package com.ellavex.antifraud.model

/**
 * A fully resolved policy.
 */
data class ResolvedPolicy(
    val enabled: Boolean,
    val cooldownMs: Int,
    val frenzyTapThreshold: Int,
    val motionSensitivityEnabled: Boolean,
    val motionSensitivityThreshold: Float,
    val action: ActionMode,
    val bufferDurationMs: Int,
    val showLoadingSpinner: Boolean,
    val riskScoreThreshold: Float
) {
    companion object {
        /**
         * Creates a ResolvedPolicy from a DefaultPolicy.
         */
        fun fromDefault(policy: DefaultPolicy): ResolvedPolicy {
            // Every field except enabled and action is copied unchanged. enabled is always true
            // here, whatever the source policy holds. The action string is mapped to an ActionMode
            // by ActionMode.fromString.
            return ResolvedPolicy(
                enabled = true,
                cooldownMs = policy.cooldownMs,
                frenzyTapThreshold = policy.frenzyTapThreshold,
                motionSensitivityEnabled = policy.motionSensitivityEnabled,
                motionSensitivityThreshold = policy.motionSensitivityThreshold,
                action = ActionMode.fromString(policy.action),
                bufferDurationMs = policy.bufferDurationMs,
                showLoadingSpinner = policy.showLoadingSpinner,
                riskScoreThreshold = policy.riskScoreThreshold
            )
        }
        
        /**
         * Creates a disabled policy.
         */
        fun disabled(): ResolvedPolicy {
            // The tap and motion thresholds are set to their type maxima (Int.MAX_VALUE,
            // Float.MAX_VALUE). Cooldown and buffer are zero, and the action is GHOST.
            return ResolvedPolicy(
                enabled = false,
                cooldownMs = 0,
                frenzyTapThreshold = Int.MAX_VALUE,
                motionSensitivityEnabled = false,
                motionSensitivityThreshold = Float.MAX_VALUE,
                action = ActionMode.GHOST,
                bufferDurationMs = 0,
                showLoadingSpinner = false,
                riskScoreThreshold = 1.0f
            )
        }
    }
}
