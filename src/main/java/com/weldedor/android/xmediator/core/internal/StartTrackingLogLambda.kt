/*
 * Builds a lazy log message showing the tracking config's settings.
 */
package com.weldedor.android.xmediator.core.internal

internal class StartTrackingLogLambda(private val config: TrackingConfig): () -> String {
    override fun invoke(): String {
        return "start tracking [config=${config.settings}]"
    }

}
