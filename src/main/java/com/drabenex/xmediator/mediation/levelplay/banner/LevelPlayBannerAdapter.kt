/*
 * Banner adapter for the older LevelPlay API. The first load builds a BannerContainerView as the
 * adapter's view, and every load then asks LevelPlayBannerHandler to load through one private
 * Listener. The handler reports back through that Listener, which moves the IronSource layout into
 * the container and forwards load, show, click, dismiss and impression events to loadListener and
 * showListener. Each time the container becomes shown again, it repeats the handler load to claim
 * the banner view. destroy removes that visibility hook and then releases the listener in the
 * handler.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.ecpm
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError

import java.lang.ref.WeakReference

@Suppress("UndocumentedPublicClass")
public class LevelPlayBannerAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val bannerSize: BannerSize,
    private val loadParams: LevelPlayLoadParams
) : BannerAdapter {
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null
    override var networkImpressionAware: Boolean = true
    /**
     * The same Listener instance goes to every handler load and to destroy, so it must stay one
     * object for the whole life of the adapter.
     */
    private val listener = Listener()

    override fun load() {
        val activity = activityWeakReference.get()
        // Without a live activity the load fails with MISSING_ACTIVITY and the handler is never
        // called.
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "MISSING_ACTIVITY"))
            return
        }

        // The container is created only once; later loads reuse it, so the host keeps holding the
        // same view.
        if (view == null) {
            // The container is built from the application context, so the view does not keep a
            // reference to the activity.
            val context = activity.applicationContext
            val container = BannerContainerView(context)
            container.layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            // Each time the container reappears, the handler load runs again so this adapter gets
            // the banner layout back.
            container.visibilityListener = { claimBannerView() }
            view = container
        }
        LevelPlayBannerHandler.load(activity, bannerSize, listener, loadParams)
    }

    /**
     * If the activity has already been collected, nothing happens and the container stays as it
     * is.
     */
    private fun claimBannerView() {
        activityWeakReference.get()?.also { activity ->
            LevelPlayBannerHandler.load(activity, bannerSize, listener, loadParams)
        }
    }

    override fun destroy() {
        (view as? BannerContainerView)?.visibilityListener = null
        // The visibility hook is cleared first, so a later show of the container cannot start a
        // new load after the listener is released.
        LevelPlayBannerHandler.destroy(listener)
    }

    private fun showBanner(ironSourceBanner: IronSourceBannerLayout?) {
        if (ironSourceBanner == null) {
            XMediatorLogger.warning(Category.levelPlay) { "Cannot add banner to view because it is null." }
            return
        }
        // A view can have only one parent, and addView throws if the layout is still attached
        // somewhere else, for example in another adapter's container.
        removeFromParent(ironSourceBanner)
        (view as? ViewGroup)?.apply {
            // Removing all views first clears any earlier banner, so the container never holds
            // more than one.
            removeAllViews()
            addView(ironSourceBanner)
        }
    }

    private fun removeFromParent(banner: IronSourceBannerLayout) {
        (banner.parent as? ViewGroup)?.removeView(banner)
    }

    private inner class Listener : LevelPlayBannerListenerCallbacks {
        override fun onViewReadyToShow(view: IronSourceBannerLayout?) {
            showBanner(view)
        }

        override fun onAdLoaded(adInfo: AdInfo?) {
            // Extras are built even when adInfo is null, because toExtrasMap is called on the
            // nullable eCPM.
            val extras = adInfo?.ecpm.toExtrasMap()

            loadListener?.onLoaded(
                AdapterLoadInfo(extras = extras, networkName = adInfo?.adNetwork)
            )
        }

        override fun onAdLoadFailed(error: IronSourceError?) {
            // A null error is still reported as a failure, with a null code and message.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error?.errorCode, message = error?.errorMessage))
        }

        override fun onAdScreenPresented(adInfo: AdInfo?) {
            showListener?.onShowed()
        }

        override fun onAdClicked(adInfo: AdInfo?) {
            showListener?.onClicked()
        }

        override fun onAdScreenDismissed(adInfo: AdInfo?) {
            showListener?.onDismissed()
        }

        override fun onAdImpression(impressionData: ImpressionData) {
            // Impressions come from LevelPlay impression data, converted into the core's
            // impression info before they are forwarded.
            showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
        }
    }
}
