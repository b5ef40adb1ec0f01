package com.drabenex.xmediator.mediation.ironsource

private const val KEY_HAS_USER_CONSENT = "com_drabenex_xmediator_has_user_consent"

private const val KEY_DO_NOT_SELL = "com_drabenex_xmediator_do_not_sell"

private const val KEY_IS_CHILD_DIRECTED = "com_weldedor_xmediator_is_child_directed"

private const val KEY_CONSENT_RESOLVER = "adapter_consent_resolver"

private const val KEY_AC_VENDOR_ID = "ac_vendor_id"

/**
 * The consent the core hands to ironSource and LevelPlay. Values of the wrong type come out as null.
 */
data class Consent(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?
) {
    companion object {
        /**
         * Process-wide: once set by a params map that carries the key, it holds for later maps that
         * don't.
         */
        var isConsentResolverEnabled: Boolean? = null
            private set
        var acVendorId: Int? = null
            private set

        fun createFrom(params: Map<String, Any?>): Consent {
            (params[KEY_CONSENT_RESOLVER] as? Boolean)?.let { isConsentResolverEnabled = it }
            params[KEY_AC_VENDOR_ID]?.toString()?.toIntOrNull()?.let { acVendorId = it }
            return Consent(
                hasUserConsent = params[KEY_HAS_USER_CONSENT] as? Boolean,
                doNotSell = params[KEY_DO_NOT_SELL] as? Boolean,
                isChildDirected = params[KEY_IS_CHILD_DIRECTED] as? Boolean
            )
        }
    }
}
