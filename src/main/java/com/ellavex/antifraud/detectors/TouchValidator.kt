package com.ellavex.antifraud.detectors

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.accessibility.AccessibilityManager
import com.ellavex.antifraud.model.TouchAnalysisResult
import com.ellavex.antifraud.model.TouchValidationConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Validates touch events to detect synthetic/automated interactions.
 * Uses multiple signals: source verification, pressure analysis, timing patterns.
 */
class TouchValidator(private val context: Context) {

    companion object {
        private const val TAG = "TouchValidator"

        // Frenzy detection: taps within this window
        private const val TAP_WINDOW_MS = 1000L

        // Maximum taps stored for frenzy detection
        private const val MAX_STORED_TAPS = 20
    }

    // Recent tap timestamps for frenzy detection
    private val tapTimestamps = CopyOnWriteArrayList<Long>()

    // Last tap time
    private var lastTapTime = 0L

    // Configuration (can be updated via updateConfig)
    private var config = TouchValidationConfig()

    /**
     * Updates the validator configuration.
     */
    fun updateConfig(newConfig: TouchValidationConfig) {
        config = newConfig
        Log.d(TAG, "Config updated: detectSynthetic=${config.detectSynthetic}, " +
                "blockAccessibility=${config.blockAccessibilityService}")
    }

    /**
     * Validates a touch event (when passed from Android).
     * Use this in apps that route touches through Android.
     */
    fun validateTouch(
        event: MotionEvent?,
        cooldownMs: Int,
        frenzyThreshold: Int
    ): TouchAnalysisResult {
        val now = System.currentTimeMillis()

        // For games using Unity's direct input, event will be null
        if (event == null) {
            // This returns before recordTap below, because validateTimingOnly records the tap
            // itself.
            return validateTimingOnly(now, cooldownMs, frenzyThreshold)
        }

        // Record this tap timestamp
        recordTap(now)

        // When detectSynthetic is off, isSynthetic is always false for MotionEvents, whatever the
        // event looks like.
        val isSynthetic = if (config.detectSynthetic) checkSynthetic(event) else false
        val pressure = event.pressure
        val size = event.size
        val sourceValue = event.source
        val sourceName = getSourceName(sourceValue)
        val accessibilityActive = checkAccessibilityService()

        // Before any tap lastTapTime is 0, so this holds the whole epoch time rather than a gap.
        // The lastTapTime guard below still keeps the cooldown flag false.
        val timeSinceLast = now - lastTapTime
        val cooldownViolation = lastTapTime > 0 && timeSinceLast < cooldownMs

        // Frenzy detection
        val recentTaps = getRecentTapCount()
        // The count already includes this tap, and the test is strict. With a threshold of 5, the
        // sixth tap inside 1000 ms flags.
        val frenzyDetected = recentTaps > frenzyThreshold

        // Pressure and size range checks (not applied to the result)
        val pressureInRange = pressure >= config.minPressure && pressure <= config.maxPressure
        val sizeInRange = size >= config.minSize

        // This must stay after the cooldown check. Updating it earlier would make every gap 0.
        lastTapTime = now

        val result = TouchAnalysisResult(
            isSynthetic = isSynthetic,
            pressure = pressure,
            size = size,
            source = sourceValue,
            sourceName = sourceName,
            hasAccessibilityService = accessibilityActive,
            cooldownViolation = cooldownViolation,
            frenzyTapDetected = frenzyDetected,
            tapCount = recentTaps,
            timeSinceLastTap = timeSinceLast
        )

        // Only logging depends on this. The result is returned unchanged either way, and
        // blockAccessibilityService has no other effect in this method.
        if (isSynthetic || (accessibilityActive && config.blockAccessibilityService)) {
            Log.w(TAG, "Suspicious touch detected: $result")
        }

        return result
    }

    /**
     * Validates touch timing only when MotionEvent is not available (Unity direct input).
     * No coordinates, no Android pressure/size - Unity handles those.
     * Focuses on frenzy detection and accessibility service checks.
     */
    fun validateTimingOnly(
        cooldownMs: Int,
        frenzyThreshold: Int
    ): TouchAnalysisResult {
        // This overload stamps the tap with the current clock.
        return validateTimingOnly(System.currentTimeMillis(), cooldownMs, frenzyThreshold)
    }

    /**
     * Validates telemetry from Unity's hardware-backed extraction.
     */
    fun validateUnityTelemetry(
        telemetryJson: String,
        cooldownMs: Int,
        frenzyThreshold: Int
    ): TouchAnalysisResult {
        val now = System.currentTimeMillis()

        // Parse Unity telemetry
        var x = -1.0
        var y = -1.0
        var dwellMs = -1L
        // The defaults make a missing field count as genuine. A missing is_hardware_backed stays
        // true, and a missing dwell_ms stays -1, so only an explicit false or a dwell of exactly 0
        // marks a touch synthetic.
        var isHardwareBacked = true // Graceful fallback
        var timeSinceLastMs = -1L

        try {
            val json = JSONObject(telemetryJson)
            x = json.optDouble("x", -1.0)
            y = json.optDouble("y", -1.0)
            dwellMs = json.optLong("dwell_ms", -1)
            isHardwareBacked = json.optBoolean("is_hardware_backed", true)
            timeSinceLastMs = json.optLong("time_since_last_tap_ms", -1)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse Unity telemetry, falling back to timing only: ${e.message}")
            // On a parse failure all Unity fields are dropped, and only the local clock and tap
            // history decide the result.
            return validateTimingOnly(now, cooldownMs, frenzyThreshold)
        }

        // Record the touch for frenzy tracking
        recordTap(now)

        // Time since last tap is measured locally; Unity's reported value is only used
        // when it lies between 0 and the locally measured value.
        val previousTapTime = lastTapTime
        // Long.MAX_VALUE stands for "no previous tap", so the first tap can never break the
        // cooldown.
        val timeSinceLast = if (previousTapTime > 0) now - previousTapTime else Long.MAX_VALUE
        
        // Unity's value is accepted only between 0 and the local gap, so it can shorten the gap
        // but never lengthen it. With a local 500 ms, Unity 120 gives 120, Unity 900 gives 500,
        // and the -1 default gives 500. Before any tap the range is 0..Long.MAX_VALUE, so any
        // non-negative Unity value is taken.
        val effectiveTimeSinceLast = if (timeSinceLastMs in 0..timeSinceLast) timeSinceLastMs else timeSinceLast

        val cooldownViolation = previousTapTime > 0 && effectiveTimeSinceLast < cooldownMs

        // Frenzy detection
        val frenzyTapCount = getRecentTapCount()
        val frenzyDetected = frenzyTapCount > frenzyThreshold

        // A touch that is not hardware backed, or has a dwell of 0ms, is treated as synthetic.
        val isSynthetic = !isHardwareBacked || dwellMs == 0L

        // Update last tap time AFTER making decisions
        this.lastTapTime = now

        return TouchAnalysisResult(
            isSynthetic = isSynthetic,
            pressure = null,
            size = null,
            source = InputDevice.SOURCE_TOUCHSCREEN,
            sourceName = "unity_telemetry",
            hasAccessibilityService = checkAccessibilityService(),
            cooldownViolation = cooldownViolation,
            frenzyTapDetected = frenzyDetected,
            tapCount = frenzyTapCount,
            timeSinceLastTap = effectiveTimeSinceLast
        )
    }

    /**
     * Timing validation using the local clock.
     */
    private fun validateTimingOnly(
        now: Long,
        cooldownMs: Int,
        frenzyThreshold: Int
    ): TouchAnalysisResult {
        // Record the touch for frenzy detection
        recordTap(now)

        val timeSinceLast = if (lastTapTime > 0) now - lastTapTime else Long.MAX_VALUE
        val cooldownViolation = lastTapTime > 0 && timeSinceLast < cooldownMs

        // Frenzy detection
        val frenzyTapCount = getRecentTapCount()
        val frenzyDetected = frenzyTapCount > frenzyThreshold

        // This must stay after the cooldown check for the same reason: updating first would make
        // every gap 0.
        this.lastTapTime = now

        return TouchAnalysisResult(
            isSynthetic = false, // Can't determine without hardware input
            pressure = null,     // Not available from Unity
            size = null,         // Not available from Unity
            source = InputDevice.SOURCE_TOUCHSCREEN,
            sourceName = "timing_only", // Indicates limited signals
            hasAccessibilityService = checkAccessibilityService(),
            cooldownViolation = cooldownViolation,
            frenzyTapDetected = frenzyDetected,
            tapCount = frenzyTapCount,
            timeSinceLastTap = timeSinceLast
        )
    }

    /**
     * Checks if the touch event appears to be synthetic (programmatically generated).
     */
    private fun checkSynthetic(event: MotionEvent): Boolean {
        // Check 1: Verify touch source is from actual pointer device
        val source = event.source
        // Kotlin's infix and binds tighter than !=, so this tests (source and mask) != 0.
        val isFromPointer = source and InputDevice.SOURCE_CLASS_POINTER != 0

        if (!isFromPointer) {
            Log.d(TAG, "Synthetic: Non-pointer source (${getSourceName(source)})")
            return true
        }

        // Non-touchscreen sources are only logged
        if (source and InputDevice.SOURCE_TOUCHSCREEN != InputDevice.SOURCE_TOUCHSCREEN) {
            Log.d(TAG, "Non-touchscreen source: ${getSourceName(source)}")
        }

        // Check 2: Device ID should not be -1 (virtual/injected)
        val deviceId = event.deviceId
        if (deviceId == -1) {
            Log.d(TAG, "Synthetic: Device ID is -1")
            return true
        }

        // Check 3: Tool type verification
        // Creating custom MotionEvents sets the ToolType to UNKNOWN by default.
        val toolType = event.getToolType(0)
        // Only the first pointer's tool type is checked.
        if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
            Log.d(TAG, "Synthetic: Unknown tool type")
            return true
        }

        // Obscured window is only logged
        if (event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0) {
            Log.d(TAG, "Suspicious: Window is obscured during touch")
        }

        // Check 4: Pressure must be non-zero
        val pressure = event.pressure
        // Any non-zero pressure passes, including very small values and values above 1.0.
        if (pressure == 0f) {
            Log.d(TAG, "Suspicious: Abnormal pressure ($pressure)")
            return true
        }

        // Check 5: Touch size - zero size is suspicious
        val size = event.size
        if (size == 0f) {
            Log.d(TAG, "Suspicious: Zero size touch")
            return true
        }

        // Check 6: Event time consistency
        if (event.eventTime < event.downTime) {
            Log.d(TAG, "Synthetic: eventTime < downTime")
            return true
        }

        // Check 7: Single sample on MOVE action - only logged
        val historySize = event.historySize
        if (event.action == MotionEvent.ACTION_MOVE && historySize == 0) {
            Log.d(TAG, "Suspicious: MOVE event with no history")
        }

        // Check 8: Touch Classification (Android 10+) - only logged
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val classification = event.classification
            Log.d(TAG, "Touch classification: $classification")
        }

        return false
    }

    /**
     * Checks if accessibility services are active.
     * These can be used to automate interactions.
     */
    private fun checkAccessibilityService(): Boolean {
        try {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val enabledServices = am.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK
            )
            
            // Log all enabled services for debugging
            if (enabledServices.isNotEmpty()) {
                Log.d(TAG, "Accessibility services active: ${enabledServices.size}")
                enabledServices.forEach { service ->
                    Log.d(TAG, "  - ${service.resolveInfo.serviceInfo.packageName}")
                }
            }
            
            // Any enabled service of any feedback type counts, including ones unrelated to input.
            return enabledServices.isNotEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "Error checking accessibility services", e)
            // If the lookup throws, the result reports no accessibility service.
            return false // Default to allowing on error
        }
    }

    /**
     * Records a tap timestamp for frenzy detection.
     */
    private fun recordTap(timestamp: Long) {
        tapTimestamps.add(timestamp)

        // Remove old entries outside the window
        val cutoff = timestamp - TAP_WINDOW_MS
        // The tap list is capped at MAX_STORED_TAPS, so the recent count never exceeds 20. A
        // frenzyThreshold of 20 or more can never flag.
        tapTimestamps.removeAll { it < cutoff }

        // Keep list bounded
        while (tapTimestamps.size > MAX_STORED_TAPS) {
            tapTimestamps.removeAt(0)
        }
    }

    /**
     * Gets count of recent taps within the window.
     */
    private fun getRecentTapCount(): Int {
        // The window is measured from the current clock, not from the recorded tap time. Right
        // after recordTap the two differ by almost nothing.
        val cutoff = System.currentTimeMillis() - TAP_WINDOW_MS
        return tapTimestamps.count { it >= cutoff }
    }

    /**
     * Resets the validator state.
     */
    fun reset() {
        // After a reset, the next tap is treated as the first, with no cooldown and an empty
        // frenzy window.
        tapTimestamps.clear()
        lastTapTime = 0
    }

    /**
     * Gets human-readable source name.
     */
    private fun getSourceName(source: Int): String {
        val sb = StringBuilder()
        if (source and InputDevice.SOURCE_TOUCHSCREEN == InputDevice.SOURCE_TOUCHSCREEN) sb.append("TOUCHSCREEN ")
        if (source and InputDevice.SOURCE_MOUSE == InputDevice.SOURCE_MOUSE) sb.append("MOUSE ")
        if (source and InputDevice.SOURCE_STYLUS == InputDevice.SOURCE_STYLUS) sb.append("STYLUS ")
        if (source and InputDevice.SOURCE_TRACKBALL == InputDevice.SOURCE_TRACKBALL) sb.append("TRACKBALL ")
        if (source and InputDevice.SOURCE_TOUCHPAD == InputDevice.SOURCE_TOUCHPAD) sb.append("TOUCHPAD ")
        if (source and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD) sb.append("KEYBOARD ")
        // Each mask test needs every bit of the constant, and SOURCE_UNKNOWN is 0, so it matches
        // none of the tests above.
        if (source == InputDevice.SOURCE_UNKNOWN) sb.append("UNKNOWN")
        // Any value with no recognised bits becomes OTHER followed by the raw number.
        if (sb.isEmpty()) sb.append("OTHER($source)")
        return sb.toString().trim()
    }

    /**
     * Analyzes touch sequence for automation patterns.
     * Returns true if pattern suggests automation.
     */
    fun analyzePattern(events: List<MotionEvent>): Boolean {
        // Both checks below need at least five events, so sequences of three or four always return
        // false.
        if (events.size < 3) return false

        // Check for too-regular intervals (bots often tap at fixed intervals)
        val intervals = events.zipWithNext { a, b ->
            b.eventTime - a.eventTime
        }

        if (intervals.isNotEmpty()) {
            // This is the population variance in ms². Intervals of 100, 102, 98 and 100 give a
            // mean of 100 and a variance of 8/4 = 2, which is below 10 and flags.
            val avgInterval = intervals.average()
            val variance = intervals.map { interval ->
                (interval - avgInterval).let { it * it }
            }.average()

            // Very low variance = suspiciously regular taps
            if (variance < 10 && events.size >= 5) {
                Log.w(TAG, "Suspicious: Nearly identical tap intervals (variance=$variance)")
                return true
            }
        }

        // Check for identical touch positions (bots often tap same spot)
        val uniquePositions = events.map { it.x.toInt() to it.y.toInt() }.toSet()
        if (uniquePositions.size == 1 && events.size >= 5) {
            Log.w(TAG, "Suspicious: All taps at exact same position")
            return true
        }

        return false
    }
}
