/*
 * Orders items by a primary comparator, then breaks ties by OfferwallConfig provider; items are
 * cast only when the primary reports equality.
 */
package com.example.offerwallsdk

import com.example.offerwallsdk.model.OfferwallConfig

class ProviderPlanThenByComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        if (result != 0) return result
        return compareValues((a as OfferwallConfig).provider, (b as OfferwallConfig).provider)
    }
}
