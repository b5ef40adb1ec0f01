package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

/** Told by an adapter what happens to the ad it shows. */
interface AdapterShowListener {
    fun onShowed()

    fun onClicked()

    fun onDismissed()

    fun onFailedToShow(adapterShowError: AdapterShowError)

    fun onNetworkImpression()

    fun onNetworkImpression(impressionInfo: AdapterImpressionInfo)
}
