/*
 * Orders items by OfferwallConfig priority, casting each compared item to OfferwallConfig.
 */
package com.example.offerwallsdk

import com.example.offerwallsdk.model.OfferwallConfig

class ProviderPlanPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as OfferwallConfig).priority, (b as OfferwallConfig).priority)
    }
}
