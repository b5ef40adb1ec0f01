/*
 * Declares the base a network's rewarded adapter extends. The core fills the three listener
 * fields, and the adapter reports its load, show and reward through them, while isReady, onLoad,
 * onShowed and onDestroy are the calls the core makes into it.
 */
package com.drabenex.xmediator.core.domain.rewarded

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/** A network's rewarded ad: as an interstitial, plus [rewardListener]. */
abstract class RewardedAdapter {
    var loadListener: LoadableListener? = null
    var showListener: AdapterShowListener? = null
    var rewardListener: RewardListener? = null

    abstract fun isReady(): Boolean

    abstract fun onLoad()

    abstract fun onShowed(activity: Activity)

    abstract fun onDestroy()
}
