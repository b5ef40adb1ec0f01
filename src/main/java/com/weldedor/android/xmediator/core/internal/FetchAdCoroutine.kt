package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.CustomProperties

class FetchAdCoroutine(
    private val owner2: AdFiller,
    private val placement: String,
) {
    suspend fun run() {
        // Loads with empty custom properties and no consent, then passes the result to owner2's
        // launchLimited.
        val load =
            owner2.placementResolver.load(AdRequest(AdPlacement(placement), owner2.uuidProvider(), CustomProperties(), uuid = owner2.uuidProvider(), consent = null))
        owner2.launchLimited(EitherResultHandler(load, owner2, placement))
    }
}
