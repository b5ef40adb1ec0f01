/*
 * Runs the harness's Pangle flow and compares the exact callback lines of a banner, a banner won
 * by bid and a rewarded ad won by bid. Bid-won ads also log a win notice with the winning price. A
 * second test checks that a load Pangle refuses reports the SDK's code and message.
 */
package com.drabenex.xmediator.mediation.pangle

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.example.newAdaptersExample
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PangleAdaptersTest {
    private val example = newAdaptersExample()

    @Test
    fun `banner loads with its view, and a won bid's banner and rewarded ad show at the bid's price`() {
        // The MREC size is used for both banners in this flow.
        example.pangle(size = BannerSize.Mrec)
        val banner = listOf("onLoaded(AdapterLoadInfo(creativeId=null, networkName=null, extras={}, adunitId=null, partnerId=null))",
            "user taps the banner", "onClicked", "destroyed")
        assertEquals(banner, example.linesOf("Pangle banner"))
        // The bid banner logs the same lines as the plain one, then the win notice at 1.5.
        assertEquals(banner + "won at 1.5 of 1.5", example.linesOf("Pangle C2S banner"))
        assertEquals(
            listOf("onLoaded(AdapterLoadInfo(creativeId=null, networkName=null, extras={}, adunitId=null, partnerId=null))",
                "isReady: true", "onShowed", "onClicked", "onEarnReward", "onDismissed", "destroyed", "won at 10.0 of 10.0"),
            example.linesOf("Pangle C2S rewarded")
        )
    }

    @Test
    fun `a banner Pangle refuses fails with its code and message`() {
        // A blank placement id makes Pangle refuse the load with code 40006.
        example.pangle(placementId = "")
        assertEquals(
            "onFailedToLoad(RequestFailed(errorCode=40006, reason=null, message=placement id is blank))",
            example.linesOf("Pangle banner").first()
        )
    }
}
