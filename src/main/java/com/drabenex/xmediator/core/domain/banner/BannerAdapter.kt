package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/** A network's banner: [load] fills [view]; impressions come through [showListener] when [networkImpressionAware]. */
interface BannerAdapter {
    var view: View?
    var networkImpressionAware: Boolean
    var loadListener: LoadableListener?
    var showListener: AdapterShowListener?

    fun load()

    fun destroy()
}
