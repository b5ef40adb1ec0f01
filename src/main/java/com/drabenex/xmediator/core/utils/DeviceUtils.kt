/*
 * Gives each install a stable random UUID as its user id, stored in the SDK's SharedPreferences on
 * the first call and read back on every later one.
 */
package com.drabenex.xmediator.core.utils

import android.content.Context
import java.util.UUID

/** This install's user id: made once and kept in the SDK's preferences. */
open class DeviceUtils {
    fun getUserId(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences("com.drabenex.xmediator", Context.MODE_PRIVATE)
        // The lock on this instance stops two concurrent first calls on it from each making a
        // different id.
        synchronized(this) {
            preferences.getString(USER_ID_KEY, null)?.let { return it }
            return UUID.randomUUID().toString().also { preferences.edit().putString(USER_ID_KEY, it).apply() }
        }
    }

    private companion object {
        const val USER_ID_KEY = "user_id"
    }
}
