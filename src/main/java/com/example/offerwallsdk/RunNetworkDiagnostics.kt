/*
 * Collects a network diagnostics summary for the given hosts and, if a callback is supplied,
 * delivers it on the main thread.
 */
package com.example.offerwallsdk

import android.content.Context
import com.example.offerwallsdk.internal.NetworkDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runNetworkDiagnostics(
    context: Context,
    hostCandidates: Set<String>,
    callback: ((NetworkDiagnosticsSummary) -> Unit)?
) {
    // The host set becomes a list in the set's iteration order.
    val summary = NetworkDiagnostics.collect(
        context.applicationContext,
        hostCandidates.toList()
    )
    callback?.let { cb ->
        withContext(Dispatchers.Main) { cb.invoke(summary) }
    }
}
