/*
 * Keeps one LevelPlay banner shared by all callers. load either reuses the cached banner or
 * creates one through IronSource, and the SDK's listener callbacks go to whichever
 * LevelPlayBannerListenerCallbacks listenerRef currently holds. State lives in two fields: the
 * weakly held listener, and lastBanner, which caches the banner, its size and, after a successful
 * load, its adInfo. A load failure clears lastBanner so a later load creates a fresh banner, while
 * destroy only detaches the listener.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import android.app.Activity
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import java.lang.ref.WeakReference

internal object LevelPlayBannerHandler : LevelPlayBannerListener {

    /**
     * Held weakly so the handler does not keep a caller alive; once the listener is collected,
     * get() returns null and every forwarded callback is dropped.
     */
    private var listenerRef = WeakReference<LevelPlayBannerListenerCallbacks>(null)
    /**
     * At most one banner is cached at a time; it is replaced in createAndLoadBanner and cleared
     * only by onAdLoadFailed.
     */
    private var lastBanner: LevelPlayBanner? = null

    fun load(
        activity: Activity,
        bannerSize: BannerSize,
        listener: LevelPlayBannerListenerCallbacks,
        loadParams: LevelPlayLoadParams
    ) {
        // The same listener calling again starts no new load, even after a failure; it just gets
        // the current view, which is null when no banner is cached.
        if (listenerRef.get() == listener) {
            XMediatorLogger.debug(Category.levelPlay) {
                "Called Banner load() with same listener, showing last known view."
            }
            listener.onViewReadyToShow(lastBanner?.view)

        } else {
            // A local copy lets the when branches smart-cast the mutable field to non-null.
            val lastBanner = lastBanner
            when {
                lastBanner == null -> {
                    XMediatorLogger.info(Category.levelPlay) {
                        "Called Banner load(). Creating new banner with size $bannerSize"
                    }
                    listenerRef = WeakReference(listener)
                    createAndLoadBanner(activity, bannerSize, loadParams)
                }

                // Example: a Phone banner is cached and a Mrec request arrives, so the request
                // fails with the -100000 error while the cached banner and current listener stay
                // untouched.
                lastBanner.size != bannerSize -> {
                    XMediatorLogger.error(Category.levelPlay) {
                        "Called Banner load() with different size. Multiple sizes is not supported."
                    }
                    listener.onAdLoadFailed(IronSourceError(-100000, "Can't load multiple sizes of banners"))
                }

                else -> {
                    XMediatorLogger.debug(Category.levelPlay) {
                        "Called Banner load() with different listener. Reusing last known view."
                    }
                    // A new listener takes over the existing banner; once loaded, it gets the cached
                    // adInfo and view straight away, otherwise it waits for the pending load.
                    listenerRef = WeakReference(listener)
                    // A null adInfo means the load is still pending, so the new listener is served
                    // later by onAdLoaded.
                    if (lastBanner.adInfo != null) {
                        listener.onAdLoaded(lastBanner.adInfo)
                        listener.onViewReadyToShow(lastBanner.view)
                    }
                }
            }
        }
    }

    private fun createAndLoadBanner(
        activity: Activity,
        size: BannerSize,
        loadParams: LevelPlayLoadParams
    ) {
        // The requested size is mapped through toAdSize, and the same BannerSize is stored with
        // the banner for the size check in load.
        val ironSourceBanner = IronSource.createBanner(activity, size.toAdSize())
        ironSourceBanner?.levelPlayBannerListener = this
        loadParams.adSpace?.let { adSpace -> ironSourceBanner.setPlacementName(adSpace) }
        lastBanner = LevelPlayBanner(ironSourceBanner, size = size)
        // The banner price floor is set before loadBanner is called.
        setPriceFloorForAdType(IronSource.AD_UNIT.BANNER, loadParams.priceFloor)
        IronSource.loadBanner(ironSourceBanner)
    }

    fun destroy(listener: LevelPlayBannerListenerCallbacks) {
        XMediatorLogger.debug(Category.levelPlay) { "Called Banner destroy()" }
        // Only detaches the listener, and only if it still holds the banner; lastBanner is kept, so
        // a later load with any listener reuses it.
        if (listenerRef.get() == listener) listenerRef = WeakReference<LevelPlayBannerListenerCallbacks>(null)
    }

    // region LevelPlayBannerListener
    override fun onAdLoaded(adInfo: AdInfo?) {
        XMediatorLogger.info(Category.levelPlay) { "Banner onAdLoaded: $adInfo" }
        // Caching adInfo lets a listener that later takes over the banner in load receive
        // onAdLoaded at once.
        lastBanner?.let { it.adInfo = adInfo }
        listenerRef.get()?.onAdLoaded(adInfo)
        // onAdLoaded comes before onViewReadyToShow, the same order load uses when handing over a
        // loaded banner.
        listenerRef.get()?.onViewReadyToShow(lastBanner?.view)
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        XMediatorLogger.info(Category.levelPlay) { "Banner onAdLoadFailed: $error" }
        // After this, the next load from a different listener creates a new banner, while the same
        // listener only gets a null view.
        lastBanner = null
        listenerRef.get()?.onAdLoadFailed(error)
    }

    override fun onAdLeftApplication(adInfo: AdInfo?) {
        // Only logged; the callbacks interface has no matching method, so nothing is forwarded.
        XMediatorLogger.debug(Category.levelPlay) { "Banner onAdLeftApplication: $adInfo" }
    }

    override fun onAdScreenPresented(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Banner onAdScreenPresented: $adInfo" }
        listenerRef.get()?.onAdScreenPresented(adInfo)
    }

    /**
     * Not part of LevelPlayBannerListener, so the SDK banner listener never triggers it; it runs
     * only when called directly.
     */
    fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "Banner onAdImpression: impressionData=$impressionData" }
        listenerRef.get()?.onAdImpression(impressionData)
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Banner onAdClicked: $adInfo" }
        listenerRef.get()?.onAdClicked(adInfo)
    }

    override fun onAdScreenDismissed(adInfo: AdInfo?) {
        XMediatorLogger.debug(Category.levelPlay) { "Banner onAdScreenDismissed: $adInfo" }
        listenerRef.get()?.onAdScreenDismissed(adInfo)
    }
    // endregion

    private fun BannerSize.toAdSize() = when (this) {
        BannerSize.Phone -> ISBannerSize.BANNER
        BannerSize.Mrec -> ISBannerSize.RECTANGLE
        // Tablet has no predefined IronSource size, so a custom one is built from the BannerSize
        // width and height.
        BannerSize.Tablet -> ISBannerSize(width, height)
    }
}
