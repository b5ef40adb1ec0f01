/*
 * Links the suspending launchWaterfall to the manager: it stores the continuation there for finish
 * to resume, then starts the first step.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.SafeContinuation

internal class ContinuationSetter(private val manager: WaterfallManager) : (SafeContinuation<InstanceResult>) -> Unit {
    override fun invoke(continuation: SafeContinuation<InstanceResult>) {
        manager.resultContinuation = continuation
        manager.startNext()
    }
}
