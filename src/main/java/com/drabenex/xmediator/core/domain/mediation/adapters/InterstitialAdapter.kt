package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * A network's interstitial. The core sets [loadListener] and calls [onLoad]; once loaded it sets
 * [showListener] and calls [onShowed]; [onDestroy] releases the ad.
 */
abstract class InterstitialAdapter {
    var loadListener: LoadableListener? = null
    var showListener: AdapterShowListener? = null

    abstract fun isReady(): Boolean

    abstract fun onLoad()

    abstract fun onShowed(activity: Activity)

    abstract fun onDestroy()
}
