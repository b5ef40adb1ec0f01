package com.weldedor.android.xmediator.core.api

import android.content.Context

/**
 * Reads the IAB consent strings that a CMP stores in the app's default shared preferences. The core
 * sets [context] when it starts; without it, and for a string that is not there, the answer is null.
 */
object ConsentUtils {
    @Volatile
    var context: Context? = null

    /** Whether the Google Additional Consent string ("1~id.id.id") lists the vendor. */
    fun hasAcConsent(vendorId: Int): Boolean? {
        val parts = read("IABTCF_AddtlConsent")?.split("~") ?: return null
        val consented = parts.getOrNull(1) ?: return false
        return consented.split(".").any { it.trim() == vendorId.toString() }
    }

    /** Whether the TCF vendor consents ("0101...", the first digit for vendor 1) give the vendor consent. */
    fun hasTcConsent(vendorId: Int): Boolean? {
        val consents = read("IABTCF_VendorConsents") ?: return null
        return consents.getOrNull(vendorId - 1) == '1'
    }

    fun getTcString(): String? = read("IABTCF_TCString")

    private fun read(key: String): String? {
        val ctx = context?.applicationContext ?: return null
        return ctx.getSharedPreferences(ctx.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString(key, null)
    }
}
