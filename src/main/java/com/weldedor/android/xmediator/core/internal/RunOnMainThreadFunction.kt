/*
 * Exposes runOnMainThread as a function value of type (() -> Unit) -> Unit.
 */
package com.weldedor.android.xmediator.core.internal

internal object RunOnMainThreadFunction : (() -> Unit) -> Unit {
    override operator fun invoke(block: () -> Unit): Unit = runOnMainThread(block)
}
