/*
 * Lazy log text quoting a load result as unmatched with the postbid result.
 */
package com.weldedor.android.xmediator.core.internal

internal class UnmatchedPostbidLog(private val unmatchedResult: LoadResult) : () -> String {

    override fun invoke(): String = "Unmatched with postbidResult: $unmatchedResult"
}
