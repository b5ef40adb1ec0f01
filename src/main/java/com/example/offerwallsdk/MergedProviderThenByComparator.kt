/*
 * Wraps another comparator and breaks its ties by provider.
 */
package com.example.offerwallsdk

import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Comparator for prioritizing merged providers with tie-breaking.
 */
internal class MergedProviderThenByComparator(
    private val baseComparator: Comparator<OfferwallConfig>
) : Comparator<OfferwallConfig> {
    override fun compare(first: OfferwallConfig, second: OfferwallConfig): Int {
        val baseResult = baseComparator.compare(first, second)
        if (baseResult != 0) return baseResult
        // Runs only on a base tie, comparing provider lexicographically.
        return first.provider.compareTo(second.provider)
    }
}
