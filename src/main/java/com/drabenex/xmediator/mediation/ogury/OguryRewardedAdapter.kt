/*
 * Wraps an Ogury opt-in video ad as a mediation rewarded adapter. onLoad builds the ad for a
 * derived ad unit id, attaches one listener object that forwards Ogury callbacks to the load, show
 * and reward listeners inherited from RewardedAdapter, and starts loading. isReady and onShowed
 * use that same ad, so onLoad must have created it first or the lateinit access throws. A
 * companion set shared by all instances allows only one live adapter per ad unit id, and onDestroy
 * releases that entry and detaches the listener.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury
import com.ogury.core.OguryError
import com.ogury.ed.OguryAdImpressionListener
import com.ogury.ed.OguryOptinVideoAd
import com.ogury.ed.OguryOptinVideoAdListener
import com.ogury.ed.OguryReward

internal class OguryRewardedAdapter(
    private val loadParams: OguryLoadParams,
    private val applicationContext: Context,
) : RewardedAdapter() {

    private lateinit var rewarded: OguryOptinVideoAd
    /**
     * Set after the first reward so that repeated onAdRewarded callbacks trigger onEarnReward only
     * once for this adapter.
     */
    private var rewardGiven = false
    /**
     * Records that this instance added its id to adunitsInUse, so onDestroy never removes an entry
     * owned by another adapter that rejected this one.
     */
    private var wasAdded = false

    override fun isReady(): Boolean = rewarded.isLoaded

    override fun onLoad() {
        val initializedAdUnit = adunitId()
        // A second adapter for the same derived id fails with ALREADY_LOADED and returns before
        // creating an ad, so rewarded stays uninitialized for it.
        if (adunitsInUse.contains(initializedAdUnit)) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    reason = "ALREADY_LOADED",
                )
            )
            return
        }
        wasAdded = true
        adunitsInUse.add(initializedAdUnit)

        rewarded = OguryOptinVideoAd(applicationContext, initializedAdUnit)
        rewarded.setListener(optinVideoListener)
        // Impressions come through a separate Ogury listener and go straight to the show listener.
        rewarded.setAdImpressionListener(object : OguryAdImpressionListener {
            override fun onAdImpression() {
                showListener?.onNetworkImpression()
            }
        })
        rewarded.load()
    }

    override fun onShowed(activity: Activity) {
        rewarded.show()
    }

    override fun onDestroy() {
        if (wasAdded) {
            // The id is recomputed from loadParams, which gives the same string that onLoad added.
            adunitsInUse.remove(adunitId())
        }
        if (::rewarded.isInitialized) {
            // Swapping in a dummy listener keeps later Ogury callbacks from reaching this
            // adapter's listeners after destroy.
            rewarded.setListener(DummyOguryRewardAdListener())
        }
    }

    /**
     * For example, adunitId "abc" with test true gives "abc_test", so test and live requests for
     * one unit are tracked separately.
     */
    private fun adunitId(): String {
        var adunitId = loadParams.adunitId
        if (loadParams.test) adunitId += "_test"
        return adunitId
    }

    private val optinVideoListener = object : OguryOptinVideoAdListener {
        override fun onAdLoaded() {
            loadListener?.onLoaded()
        }

        override fun onAdDisplayed() {
            showListener?.onShowed()
        }

        override fun onAdClicked() {
            showListener?.onClicked()
        }

        override fun onAdClosed() {
            showListener?.onDismissed()
        }

        override fun onAdError(error: OguryError) {
            XMediatorLogger.warning(Category.ogury) { "onAdError: ${error.errorCode} - ${error.message}" }
            // An error goes to the load listener whenever one is set, and to the show listener
            // only when there is no load listener.
            if (loadListener != null) {
                loadListener?.onFailedToLoad(
                    AdapterLoadError.RequestFailed(
                        error.errorCode
                    )
                )
            } else if (showListener != null) {
                showListener?.onFailedToShow(
                    AdapterShowError.ShowFailed(
                        error.errorCode
                    )
                )
            }
        }

        override fun onAdRewarded(reward: OguryReward) {
            if (!rewardGiven) {
                rewardListener?.onEarnReward()
                rewardGiven = true
            }
        }
    }

    companion object {
        /**
         * Shared by every adapter instance in the process and keyed by the derived ad unit id.
         */
        private val adunitsInUse = HashSet<String>()
    }
}
