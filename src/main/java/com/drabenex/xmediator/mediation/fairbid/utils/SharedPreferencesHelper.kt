package com.drabenex.xmediator.mediation.fairbid.utils

import android.content.Context

/**
 * FairBid shared preferences
 */
object SharedPreferencesHelper {

    /**
     * Writes flags instead of removing keys, so the test suite treats itself as already shown for
     * the stored version. commit() writes synchronously on the calling thread.
     */
    fun clearFairbidTestSuite(context: Context) {
        context.getSharedPreferences("testsuite_preferences", Context.MODE_PRIVATE)
            .edit()
            // Marks the test suite as already displayed
            .putBoolean("was_displayed", true)
            // Stores a fixed FairBid version as the last seen one
            .putString("last_fairbid_version", "3.55.0")
            .commit()
    }
}
