/*
 * Applies a Consent to the FairBid SDK's UserInfo, and builds a Consent from the mediation
 * ConsentConfiguration. configConsent sends GDPR consent and the US privacy string only when each
 * value is non-null, and logs TC consent for Consent.vendorId. toConsent reads the TC string only
 * when the resolver flag is exactly true.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import android.content.Context
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Consent
import com.fyber.fairbid.user.UserInfo
import com.weldedor.android.xmediator.core.api.ConsentUtils

/**
 * Holds the first Consent passed to configConsent; later calls leave it unchanged.
 */
var lastConsent: Consent? = null

fun configConsent(consent: Consent, context: Context) {
    if (lastConsent == null) {
        lastConsent = consent //Set the 1st value
    }
    consent.consentString?.also {
        XMediatorLogger.debug(Category.fairBid) { "Consent string is present" }
    }
    consent.hasUserConsent?.also {
        UserInfo.setGdprConsent(it, context)
    }

    consent.doNotSell?.also {
        // true becomes "1-Y-" and false becomes "1-N-"; a null doNotSell sends nothing.
        UserInfo.setIabUsPrivacyString(if (it) "1-Y-" else "1-N-", context)
    }

    Consent.vendorId?.also {
        logConsent(it)
    }
}

private fun logConsent(vendorId: Int?) {
    StringBuilder("Consent status of vendorId:").apply {
        vendorId?.also { id ->
            append(" $id")
            // A null result leaves out the value part, so with id 5 the log reads "Consent status
            // of vendorId: 5".
            ConsentUtils.hasTcConsent(id)?.also {
                append(" with value: $it")
            }
        }
        XMediatorLogger.debug(Category.fairBid) { toString() }
    }
}

fun ConsentConfiguration.toConsent() = Consent(
    hasUserConsent = hasUserConsent,
    doNotSell = doNotSell,
    isChildDirected = isChildDirected,
    economicArea = economicArea,
    consentString = if (Consent.isConsentResolverEnabled != true) null else ConsentUtils.getTcString()
)
