package com.ellavex.nativeads.tracking

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.ellavex.nativeads.models.NativeAd
import com.ellavex.nativeads.models.NativeEventType
import kotlin.math.max
import kotlin.math.min

/**
 * Tracks ad viewability:
 * - At least 50% of the ad is visible
 * - Continuously visible for at least 1 second (1000ms)
 */
class ViewabilityTracker(
    private val adView: View,
    private val ad: NativeAd,
    private val onEventTracked: (type: NativeEventType) -> Unit
) {
    companion object {
        private const val TAG = "ViewabilityTracker"
        private const val MIN_VISIBLE_PERCENT = 50
        private const val MIN_VISIBLE_DURATION_MS = 1000L
        /**
         * At a 100 ms poll, VIEWABLE fires at the first tick at least 1000 ms after the timer
         * started. That is 10 to 11 ticks after the threshold is first met.
         */
        private const val CHECK_INTERVAL_MS = 100L
    }

    /**
     * Runs on the main looper so the view's size and attachment are read on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isTracking = false
    private var hasTrackedViewable = false
    private var viewableStartTime: Long? = null

    private val visibilityRunnable = object : Runnable {
        override fun run() {
            if (!isTracking || hasTrackedViewable) {
                return
            }

            checkViewability()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    /**
     * Start tracking viewability
     */
    fun startTracking() {
        if (isTracking) {
            Log.w(TAG, "Already tracking viewability for ad ${ad.impressionId}")
            return
        }

        isTracking = true
        viewableStartTime = null
        // Restarting after a stop clears the flag, so the same ad can report VIEWABLE again.
        hasTrackedViewable = false

        handler.post(visibilityRunnable)
        Log.d(TAG, "Started viewability tracking for ad ${ad.impressionId}")
    }

    /**
     * Stop tracking viewability
     */
    fun stopTracking() {
        if (!isTracking) {
            return
        }

        isTracking = false
        handler.removeCallbacks(visibilityRunnable)
        Log.d(TAG, "Stopped viewability tracking for ad ${ad.impressionId}")
    }

    /**
     * Check if ad is currently viewable and fire VIEWABLE event if criteria met
     */
    private fun checkViewability() {
        val visiblePercent = calculateVisiblePercent()

        // Visibility is only sampled every 100 ms. A dip shorter than that between ticks is never
        // seen.
        if (visiblePercent >= MIN_VISIBLE_PERCENT) {
            // Ad meets visibility threshold
            if (viewableStartTime == null) {
                // First time meeting threshold, start timer
                viewableStartTime = System.currentTimeMillis()
                Log.d(TAG, "Ad ${ad.impressionId} reached ${visiblePercent}% visibility, starting timer")
            } else {
                // Check if we've been visible long enough
                val visibleDuration = System.currentTimeMillis() - viewableStartTime!!
                if (visibleDuration >= MIN_VISIBLE_DURATION_MS) {
                    // Criteria met: fire VIEWABLE event
                    hasTrackedViewable = true
                    onEventTracked(NativeEventType.VIEWABLE)
                    Log.i(TAG, "Ad ${ad.impressionId} is now viewable (visible for ${visibleDuration}ms)")
                    stopTracking() // Stop checking once viewable is tracked
                }
            }
        } else {
            // Ad no longer meets threshold, reset timer
            if (viewableStartTime != null) {
                Log.d(TAG, "Ad ${ad.impressionId} visibility dropped to ${visiblePercent}%, resetting timer")
                // Any tick below 50% resets the timer, so the ad needs another full second of
                // continuous visibility.
                viewableStartTime = null
            }
        }
    }

    /**
     * Calculate what percentage of the ad view is currently visible on screen
     * @return Percentage of visible area (0-100)
     */
    private fun calculateVisiblePercent(): Int {
        // Check if view is attached and visible
        if (!adView.isAttachedToWindow) {
            return 0
        }

        // Get the visible rect
        val visibleRect = Rect()
        // Returns false when no part of the view is on screen. Otherwise the rect is clipped by
        // ancestors and the window.
        if (!adView.getGlobalVisibleRect(visibleRect)) {
            return 0 // View is not visible at all
        }

        // Calculate visible area
        val visibleWidth = max(0, visibleRect.width())
        val visibleHeight = max(0, visibleRect.height())
        // Uses the full laid-out size as the denominator. For example, a 200x100 view showing
        // 200x60 gives 12000*100/20000 = 60.
        val totalArea = adView.width * adView.height
        val visibleArea = visibleWidth * visibleHeight

        // A view with zero width or height is never viewable.
        if (totalArea <= 0) {
            return 0
        }

        // Calculate percentage
        val percent = (visibleArea * 100) / totalArea
        return min(percent, 100)
    }
}
