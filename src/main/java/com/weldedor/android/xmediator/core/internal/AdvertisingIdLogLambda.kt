/*
 * Wraps an id supplier as a lazy log message, calling the supplier only when invoked.
 */
package com.weldedor.android.xmediator.core.internal

internal class AdvertisingIdLogLambda(private val idProvider: () -> String): () -> String {
    override fun invoke(): String {
        return "AdvertisingIdRetriever: ${idProvider()}"
    }
}
