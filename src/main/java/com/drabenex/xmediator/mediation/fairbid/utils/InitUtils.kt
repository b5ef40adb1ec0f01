/*
 * Prepares and starts the FairBid SDK in two steps. config clears the test-suite preferences,
 * applies consent through configConsent, logs, and sets xifa as the SDK user id. init initializes
 * the interstitial, rewarded and banner managers, then starts the SDK through InitStarter and
 * returns the Either that wrapCallback yields.
 */
package com.drabenex.xmediator.mediation.fairbid.utils

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fairbid.adapter.BannerManager
import com.drabenex.xmediator.mediation.fairbid.adapter.InterstitialManager
import com.drabenex.xmediator.mediation.fairbid.adapter.RewardedManager
import com.drabenex.xmediator.mediation.fairbid.domain.entities.Consent
import com.drabenex.xmediator.mediation.fairbid.domain.entities.FairBidInitParams
import com.fyber.fairbid.user.UserInfo
import kotlin.coroutines.coroutineContext

object InitUtils {
    fun config(
        safeActivity: Activity,
        applicationContext: Context,
        consent: Consent,
        xifa: String,
        initParams: FairBidInitParams
    ) {
        SharedPreferencesHelper.clearFairbidTestSuite(safeActivity)
        // On its first call this also records the consent in lastConsent.
        configConsent(consent, applicationContext)
        XMediatorLogger.info(Category.fairBid) { "config initParams: $initParams userId: $xifa" }
        UserInfo.setUserId(xifa)
    }

    suspend fun init(
        initParams: FairBidInitParams,
        consent: Consent,
        activity: Activity
    ): Either<AdapterLoadError, Unit> {
        // Managers are initialised before start, so their listeners exist when the SDK begins
        // delivering events. The banner manager serves the postbid and the V1 banners.
        InterstitialManager.init()
        RewardedManager.init()
        BannerManager.init()
        // InitStarter only passes the continuation on to its InitListener, so the result of init
        // comes from wherever that listener completes it.
        return wrapCallback(coroutineContext, InitStarter(initParams, activity, consent))
    }
}
