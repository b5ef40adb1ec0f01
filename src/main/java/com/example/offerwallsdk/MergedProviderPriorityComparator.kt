/*
 * Orders OfferwallConfig values by ascending priority alone. Entries with equal priority compare
 * as equal.
 */
package com.example.offerwallsdk

import com.example.offerwallsdk.model.OfferwallConfig

/**
 * Comparator for prioritizing merged providers.
 */
internal class MergedProviderPriorityComparator: Comparator<OfferwallConfig> {
    override fun compare(first: OfferwallConfig, second: OfferwallConfig): Int =
        first.priority.compareTo(second.priority)
}
