/*
 * Pushes the consent stored for a configured vendor into AppLovin's privacy settings and logs what
 * was set. updateConsentResolver reads the vendor id from the adapter params and asks ConsentUtils
 * for that vendor's consent. It calls AppLovinPrivacySettings only when both values are present.
 * isConsentResolverEnabled lets callers check the params flag beforehand.
 */
package com.drabenex.xmediator.mediation.applovin.utils

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.api.ConsentUtils

internal object Consent {
    private const val PARAMS_AD_RESOLVER = "adapter_consent_resolver"

    /**
     * Update Consent Adapter Resolver. Add consent by the vendorId obtained in the configuration.
     */
    internal fun updateConsentResolver(params: Map<String, Any?>, context: Context, category: Category) {
        val builder = StringBuilder()
        builder.append("Setting setHasUserConsent of vendorId:")

        // If the vendor id is missing or not numeric, nothing is set and the log holds only the
        // prefix text.
        params.getVendorId()
            ?.let { vendorId ->
                builder.append(" $vendorId")
                // A null consent for a known vendor also leaves AppLovin untouched, though the
                // vendor id still appears in the log.
                ConsentUtils.hasAcConsent(vendorId)?.let { valueConsent ->
                    builder.append(" with value: $valueConsent")
                    AppLovinPrivacySettings.setHasUserConsent(valueConsent, context)
                }
            }

        XMediatorLogger.debug(category) { builder.toString() }
    }

    /**
     * Get configuration if option [PARAMS_AD_RESOLVER] is true.
     */
    internal fun Map<String, Any?>.isConsentResolverEnabled(): Boolean {
        // A missing key or a non-Boolean value, such as the string "true", counts as disabled.
        return (this[PARAMS_AD_RESOLVER] as? Boolean) ?: false
    }

    private fun Map<String, Any?>.getVendorId(): Int? {
        // The id must arrive as a String: "42" gives 42, while an Int value or "abc" gives null.
        return (this["ac_vendor_id"] as? String)?.toIntOrNull()
    }
}
