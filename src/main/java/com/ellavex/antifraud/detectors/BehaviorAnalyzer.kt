package com.ellavex.antifraud.detectors

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.ellavex.antifraud.model.BehaviorAnalysisResult
import com.ellavex.antifraud.model.BehavioralAnalysisConfig
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Analyzer for user behavioral patterns in the app.
 *
 * Tracks and analyzes:
 * - Time since app installation
 * - Time spent in session before ad requests
 * - Screen navigation patterns
 * - Ad request frequency
 */
class BehaviorAnalyzer(private val context: Context) {

    companion object {
        private const val TAG = "BehaviorAnalyzer"
        private const val PREFS_NAME = "ellavex_antifraud_behavior"
        private const val KEY_INSTALL_TIME = "install_time"
        private const val KEY_SESSION_START = "session_start"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val sessionStartTime = AtomicLong(0)
    private val adRequestCount = AtomicInteger(0)
    private val screensVisited = AtomicInteger(0)
    /**
     * Fixed at construction, so startSession and resetSession keep the same id.
     */
    private val sessionId = System.currentTimeMillis().toString()

    private var config = BehavioralAnalysisConfig()

    init {
        // Store install time if not already stored
        if (prefs.getLong(KEY_INSTALL_TIME, 0) == 0L) {
            val installTime = getActualInstallTime()
            prefs.edit().putLong(KEY_INSTALL_TIME, installTime).apply()
            Log.d(TAG, "Recorded install time: $installTime")
        }

        // Start new session
        startSession()
    }

    /**
     * Update configuration.
     */
    fun updateConfig(newConfig: BehavioralAnalysisConfig) {
        config = newConfig
        Log.d(TAG, "Config updated: minTimeSinceInstall=${newConfig.minTimeSinceInstallMs}ms")
    }

    /**
     * Start a new app session.
     */
    fun startSession() {
        val now = System.currentTimeMillis()
        sessionStartTime.set(now)
        adRequestCount.set(0)
        screensVisited.set(0)
        // This key is only written; reads use the in-memory sessionStartTime.
        prefs.edit().putLong(KEY_SESSION_START, now).apply()
        Log.d(TAG, "Session started: $sessionId")
    }

    /**
     * Record a screen visit.
     */
    fun recordScreenVisit(screenName: String? = null) {
        val visits = screensVisited.incrementAndGet()
        Log.d(TAG, "Screen visited (#$visits): ${screenName ?: "unknown"}")
    }

    /**
     * Record an ad request.
     */
    fun recordAdRequest(): Int {
        return adRequestCount.incrementAndGet()
    }

    /**
     * Analyze current user behavior patterns.
     */
    fun analyze(): BehaviorAnalysisResult {
        val now = System.currentTimeMillis()
        // A missing entry falls back to now, which yields a time since install of zero.
        val installTime = prefs.getLong(KEY_INSTALL_TIME, now)
        // Zero means no session was started; init always calls startSession, so after construction
        // this holds a real start time.
        val sessionStart = sessionStartTime.get().takeIf { it > 0 } ?: now

        val timeSinceInstall = now - installTime
        val timeInSession = now - sessionStart
        val screensCount = screensVisited.get()
        val adRequests = adRequestCount.get()

        // Calculate ad request rate (per second, session counted as at least one second)
        val adRequestRate = (adRequests / (timeInSession / 1000.0).coerceAtLeast(1.0)).toFloat()

        // Calculate risk score based on patterns
        val riskScore = calculateRiskScore(
            timeSinceInstall = timeSinceInstall,
            timeInSession = timeInSession,
            screensVisited = screensCount,
            adRequestCount = adRequests,
            adRequestRate = adRequestRate
        )

        return BehaviorAnalysisResult(
            timeSinceInstallMs = timeSinceInstall,
            sessionDurationMs = timeInSession,
            screensVisited = screensCount,
            adRequestCount = adRequests,
            adRequestRate = adRequestRate,
            timeInAppBeforeAdMs = timeInSession,
            riskScore = riskScore
        )
    }

    /**
     * Calculate risk score based on behavioral patterns.
     */
    private fun calculateRiskScore(
        timeSinceInstall: Long,
        timeInSession: Long,
        screensVisited: Int,
        adRequestCount: Int,
        adRequestRate: Float
    ): Float {
        var score = 0f

        // Risk factor: New installation
        if (timeSinceInstall < config.minTimeSinceInstallMs) {
            score += 0.1f
            Log.d(TAG, "Risk factor: new install (${timeSinceInstall}ms)")
        }

        // Risk factor: Ad request too soon after session start
        if (timeInSession < config.minTimeInAppBeforeAdMs) {
            // Penalty shrinks linearly as the session ages, e.g. 2500 ms into a 10000 ms minimum
            // gives (1 - 0.25) * 0.2 = 0.15.
            val factor = 1f - (timeInSession.toFloat() / config.minTimeInAppBeforeAdMs)
            score += factor.coerceIn(0f, 1f) * 0.2f
            Log.d(TAG, "Risk factor: quick ad request (${timeInSession}ms)")
        }

        // Risk factor: No screen navigation before ads
        if (screensVisited < 1 && adRequestCount > 0) {
            // With no screens this stacks with the 0.25 branch below once more than two ads are
            // requested.
            score += 0.15f
            Log.d(TAG, "Risk factor: no screen navigation")
        }

        // Risk factor: High ad request rate
        if (adRequestRate > config.maxAdRequestRate) {
            // Full weight is reached at twice the allowed rate, e.g. max 1.0/sec and rate 1.5
            // gives 0.5 * 0.3 = 0.15.
            val factor = adRequestRate / config.maxAdRequestRate - 1f
            score += factor.coerceIn(0f, 1f) * 0.3f
            Log.d(TAG, "Risk factor: high ad request rate (${adRequestRate}/sec)")
        }

        // Risk factor: Low screens per ad ratio
        if (screensVisited > 0 && adRequestCount > screensVisited * 3) {
            // Saturates at ten ads per screen, e.g. 8 ads over 2 screens gives ratio 4, so 0.4 *
            // 0.25 = 0.1.
            val ratio = adRequestCount.toFloat() / screensVisited
            score += (ratio / 10f).coerceIn(0f, 1f) * 0.25f
            Log.d(TAG, "Risk factor: ad/screen ratio ($ratio)")
        } else if (screensVisited == 0 && adRequestCount > 2) {
            // Multiple ad requests without any screen navigation is very suspicious
            score += 0.25f
            Log.d(TAG, "Risk factor: multiple ads without navigation")
        }

        // The weights 0.1 + 0.2 + 0.15 + 0.3 + 0.25 add up to 1.0, so the clamp only bounds the
        // float sum.
        return score.coerceIn(0f, 1f)
    }

    /**
     * Get the actual app install time.
     */
    private fun getActualInstallTime(): Long {
        return try {
            // API 33 and above take the PackageInfoFlags overload, and older releases use the
            // int-flags call.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.firstInstallTime
        } catch (e: Exception) {
            Log.w(TAG, "Could not get install time", e)
            // This fallback is what init persists, so a failed lookup fixes the install time at
            // the first launch.
            System.currentTimeMillis() // Default to now
        }
    }

    /**
     * Get the time since installation in milliseconds.
     */
    fun getTimeSinceInstall(): Long {
        val installTime = prefs.getLong(KEY_INSTALL_TIME, System.currentTimeMillis())
        return System.currentTimeMillis() - installTime
    }

    /**
     * Get the time in current session.
     */
    fun getTimeInSession(): Long {
        val sessionStart = sessionStartTime.get().takeIf { it > 0 } ?: System.currentTimeMillis()
        return System.currentTimeMillis() - sessionStart
    }

    /**
     * Check if behavior is suspicious based on current config.
     */
    fun isSuspiciousBehavior(): Boolean {
        val analysis = analyze()
        // The comparison is strict, so a score equal to the threshold does not count as
        // suspicious.
        return analysis.riskScore > config.riskScoreThreshold
    }

    /**
     * Reset session counters (keeps install time).
     */
    fun resetSession() {
        adRequestCount.set(0)
        screensVisited.set(0)
        // Unlike startSession, this leaves the persisted session start untouched.
        sessionStartTime.set(System.currentTimeMillis())
    }

    /**
     * Get debug information.
     */
    fun getDebugInfo(): Map<String, Any> = mapOf(
        "sessionId" to sessionId,
        "sessionDurationMs" to getTimeInSession(),
        "timeSinceInstallMs" to getTimeSinceInstall(),
        "screensVisited" to screensVisited.get(),
        "adRequestCount" to adRequestCount.get()
    )
}
