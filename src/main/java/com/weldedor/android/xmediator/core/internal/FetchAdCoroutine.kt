package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.CustomProperties

class FetchAdCoroutine(
    private val adFiller: AdFiller,
    private val placement: String,
) {
    suspend fun run() {
        // Loads with empty custom properties and no consent, then passes the result to the filler's
        // launchLimited.
        val load =
            adFiller.placementResolver.load(AdRequest(AdPlacement(placement), adFiller.uuidProvider(), CustomProperties(), uuid = adFiller.uuidProvider(), consent = null))
        adFiller.launchLimited(EitherResultHandler(load, adFiller, placement))
    }
}
