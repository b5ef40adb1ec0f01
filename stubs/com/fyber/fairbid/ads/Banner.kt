// Stand-in for the FairBid SDK (com.fyber.fairbid.ads.Banner): banners shown by placement. Show
// loads a BannerView for the placement into the options' container; its callbacks go to the one
// listener set here.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerView
import java.util.concurrent.ConcurrentHashMap

object Banner {
    private var listener: BannerListener? = null
    private val views = ConcurrentHashMap<String, BannerView>()

    @JvmStatic
    fun setBannerListener(listener: BannerListener?) {
        this.listener = listener
    }

    @JvmStatic
    fun show(placementId: String, options: BannerOptions, activity: Activity) {
        views.remove(placementId)?.destroy()
        val view = BannerView(activity, placementId)
        views[placementId] = view
        view.setBannerListener(object : BannerListener {
            override fun onRequestStart(placementId: String, requestId: String) { listener?.onRequestStart(placementId, requestId) }
            override fun onLoad(placementId: String) { listener?.onLoad(placementId) }
            override fun onShow(placementId: String, impressionData: ImpressionData) { listener?.onShow(placementId, impressionData) }
            override fun onError(placementId: String, bannerError: BannerError) {
                views.remove(placementId, view)
                listener?.onError(placementId, bannerError)
            }
            override fun onClick(placementId: String) { listener?.onClick(placementId) }
        })
        view.load(options)
    }

    @JvmStatic
    fun getImpressionData(placementId: String): ImpressionData = views[placementId]?.impressionData ?: ImpressionData.none(placementId)

    @JvmStatic
    fun destroy(placementId: String) {
        views.remove(placementId)?.destroy()
    }
}
