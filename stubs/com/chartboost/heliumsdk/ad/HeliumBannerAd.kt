// Stand-in for the Chartboost Mediation (Helium) SDK's banner (com.chartboost.heliumsdk.ad): load runs
// an auction among the stand-in's partners for the banner's size and caches the winner, reporting its
// bid; once cached the banner records its impression when on screen (attached to a window), and a tap
// on it is a click.
package com.chartboost.heliumsdk.ad

import android.content.Context
import android.widget.FrameLayout
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException
import com.chartboost.heliumsdk.domain.ChartboostMediationError
import java.util.UUID

interface HeliumBannerAdListener {
    fun onAdCached(placementName: String, loadId: String, winningBidInfo: Map<String, String>, error: ChartboostMediationAdException?)

    fun onAdClicked(placementName: String)

    fun onAdImpressionRecorded(placementName: String)
}

class HeliumBannerAd(
    context: Context,
    private val placementName: String,
    private val size: HeliumBannerSize,
    private val listener: HeliumBannerAdListener
) : FrameLayout(context) {
    enum class HeliumBannerSize(val width: Int, val height: Int) {
        STANDARD(320, 50),
        MEDIUM(300, 250),
        LEADERBOARD(728, 90)
    }

    private var cached = false
    private var destroyed = false
    private var impressionRecorded = false

    init {
        setOnClickListener { if (cached) listener.onAdClicked(placementName) }
    }

    fun load() {
        val loadId = UUID.randomUUID().toString()
        val failure = when {
            destroyed -> "CM_LOAD_FAILURE_AD_DESTROYED"
            placementName.isBlank() -> "CM_LOAD_FAILURE_INVALID_PLACEMENT"
            else -> null
        }
        if (failure != null) {
            val error = ChartboostMediationError(failure, "The banner could not load", "placement '$placementName'", "Check the placement")
            return listener.onAdCached(placementName, loadId, emptyMap(), ChartboostMediationAdException(error))
        }
        // Each partner bids its CPM per 1000 dp² of banner; the highest bid wins.
        val area = size.width * size.height / 1000.0
        val (partner, cpm) = PARTNERS.maxBy { it.second }
        cached = true
        listener.onAdCached(
            placementName,
            loadId,
            mapOf("partner_id" to partner, "auction_id" to loadId, "price" to "%.4f".format(java.util.Locale.US, cpm * area)),
            null
        )
        recordImpressionIfOnScreen()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        recordImpressionIfOnScreen()
    }

    private fun recordImpressionIfOnScreen() {
        if (cached && !destroyed && !impressionRecorded && isAttachedToWindow) {
            impressionRecorded = true
            listener.onAdImpressionRecorded(placementName)
        }
    }

    fun destroy() {
        destroyed = true
        cached = false
    }

    private companion object {
        val PARTNERS = listOf("chartboost" to 0.05, "vungle" to 0.07, "mintegral" to 0.06)
    }
}
