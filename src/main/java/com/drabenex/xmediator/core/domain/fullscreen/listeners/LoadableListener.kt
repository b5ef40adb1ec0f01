package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/** Told by an adapter how its load ended. */
interface LoadableListener {
    fun onLoaded(loadInfo: AdapterLoadInfo = AdapterLoadInfo())

    fun onFailedToLoad(error: AdapterLoadError)
}
