/*
 * Marks the tracker shown on a Shown state; other states leave it unchanged.
 */
package com.weldedor.android.xmediator.core.internal

class ShownStateHandler(private val tracker: VisibilityTracker) {
    fun handle(state: AdVisibility) {
        if (state == AdVisibility.Shown) tracker.shown = true
    }
}
