/*
 * Checks the Helium postbid banner adapter's logged callbacks under Robolectric, comparing each
 * line after its "] " prefix.
 */
package com.drabenex.xmediator.mediation.helium

import com.drabenex.xmediator.example.newAdaptersExample
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeliumBannerPostbidAdapterTest {
    private val example = newAdaptersExample()

    @Test
    fun `postbid banner loads with the winning bid's partner and price, then reports impression and tap`() {
        // The onLoaded line must carry the winning bid's partner in partnerId and its price as
        // reported_ecpm in extras.
        example.heliumBanner()
        assertEquals(
            listOf(
                "onLoaded(AdapterLoadInfo(creativeId=null, networkName=null, extras={reported_ecpm=1.12}, adunitId=null, partnerId=vungle))",
                "onNetworkImpression", "user taps the banner", "onClicked", "destroyed"
            ),
            example.lines.map { it.substringAfter("] ") }
        )
    }

    @Test
    fun `a banner Chartboost Mediation could not cache fails with its error`() {
        // Only the first logged line is checked, and it must be the load failure.
        example.heliumBanner(placementName = "")
        assertEquals(
            "onFailedToLoad(RequestFailed(errorCode=null, reason=CM_LOAD_FAILURE_INVALID_PLACEMENT, message=The banner could not load))",
            example.lines.first().substringAfter("] ")
        )
    }
}
