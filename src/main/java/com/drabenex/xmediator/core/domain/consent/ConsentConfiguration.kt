/*
 * Consent settings plus the economic area, as handed to bidder configurations; each null where not
 * given.
 */
package com.drabenex.xmediator.core.domain.consent

data class ConsentConfiguration(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
    val economicArea: String?
)
