// Stand-in for the FairBid SDK (com.fyber.fairbid.ads.banner): the banner view and its
// listener. A load asks Demand for a bid; a loaded banner logs its impression (onShow) once it is
// on screen (attached to a window), and a tap on it, or on the container it was placed in, is a
// click.
package com.fyber.fairbid.ads.banner

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.fyber.fairbid.ads.Demand
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.toErrorMessage

enum class BannerSize { SMART, MREC }

class BannerError(val errorMessage: String?, val failure: RequestFailure?)

interface BannerListener {
    fun onRequestStart(placementId: String, requestId: String)
    fun onLoad(placementId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onError(placementId: String, bannerError: BannerError)
    fun onClick(placementId: String)
}

class BannerView(context: Context, val placementId: String) : FrameLayout(context) {
    private var listener: BannerListener? = null
    private var loaded: ImpressionData? = null
    private var shown = false

    val impressionData: ImpressionData get() = loaded ?: ImpressionData.none(placementId)

    init {
        setOnClickListener { click() }
    }

    fun setBannerListener(listener: BannerListener?) {
        this.listener = listener
    }

    fun load(options: BannerOptions) {
        val (ad, failure) = Demand.auction(placementId, options.customParameters)
        if (ad == null) return listener?.onError(placementId, BannerError(failure?.toErrorMessage(), failure)) ?: Unit
        listener?.onRequestStart(placementId, ad.requestId)
        loaded = ad
        shown = false
        options.container?.let { container ->
            container.addView(this)
            container.setOnClickListener { click() }
        }
        listener?.onLoad(placementId)
        showIfOnScreen()
    }

    private fun click() {
        if (loaded != null) listener?.onClick(placementId)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showIfOnScreen()
    }

    private fun showIfOnScreen() {
        val ad = loaded ?: return
        if (!shown && isAttachedToWindow) {
            shown = true
            listener?.onShow(placementId, ad)
        }
    }

    fun destroy() {
        loaded = null
        listener = null
        (parent as? android.view.ViewGroup)?.removeView(this)
    }
}
