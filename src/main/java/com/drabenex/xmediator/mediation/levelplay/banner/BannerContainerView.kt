/*
 * A FrameLayout that calls visibilityListener once each time it becomes both attached and shown.
 * The wasCalled latch blocks repeat calls and is cleared on detach or when a visibility change is
 * not VISIBLE, so the next appearance notifies again.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

internal class BannerContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attrs, defStyle) {
    var visibilityListener: (() -> Unit)? = null

    private var wasCalled = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        checkVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasCalled = false
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) {
            checkVisibility()
        } else {
            wasCalled = false
        }
    }

    // Notifies the listener once each time the view becomes shown while attached.
    private fun checkVisibility() {
        // isShown also needs every ancestor to be visible, so a hidden parent keeps the listener
        // quiet.
        if (isAttachedToWindow && isShown && !wasCalled) {
            wasCalled = true
            visibilityListener?.invoke()
        }
    }
}
