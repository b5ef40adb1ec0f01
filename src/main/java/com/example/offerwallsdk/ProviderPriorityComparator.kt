/*
 * Sorts ProviderConfig entries by ascending priority, with no tie-breaking among equal values.
 */
package com.example.offerwallsdk

import com.example.offerwallsdk.internal.ProviderConfig

/**
 * Comparator for prioritizing providers.
 */
internal class ProviderPriorityComparator: Comparator<ProviderConfig> {
    override fun compare(first: ProviderConfig, second: ProviderConfig): Int =
        first.priority.compareTo(second.priority)
}
