/*
 * Builds a lazy log line for a resolved placement, appending success details read from the loaded
 * ad's nested fields and then the failure, with each part empty when its side of the pair is null.
 */
package com.weldedor.android.xmediator.core.internal

internal class ResolvedResultLogLambda(private val placementId: String, private val result: Pair<LoadFailure?, LoadedAd?>): () -> String {
    override fun invoke(): String {
        return StringBuilder("Resolved: $placementId, ").append(" result :").apply {
            append(
                result.second?.let {
                    "Success (${it.b()?.q?.a?.b}/${it.b()?.q?.a?.f})"
                } ?: ""
            )
            append(result.first?.let { "Failure $it" } ?: "")
        }.toString()
    }
}
