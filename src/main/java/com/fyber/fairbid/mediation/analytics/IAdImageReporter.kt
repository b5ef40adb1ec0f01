/*
 * Declares how screenshots of shown ads are requested after a delay. There is one entry for banner
 * views and two for fullscreen ads, which differ only in taking the Activity directly or an
 * ActivityProvider. Each call carries the adapter, screenshot format, quality, shortest edge,
 * trigger and placement show.
 */
package com.fyber.fairbid.mediation.analytics

import android.app.Activity
import android.view.View
import com.fyber.fairbid.PlacementShow
import com.fyber.fairbid.ScreenshotFormat
import com.fyber.fairbid.ScreenshotTrigger
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

interface IAdImageReporter {

    /**
     * view is nullable, so an implementation can be asked to capture a banner that has no view.
     */
    fun fireBannerAdScreenshotCaptureWithDelay(
        adapter: NetworkAdapter,
        view: View?,
        screenshotFormat: ScreenshotFormat,
        quality: Int,
        shortestEdge: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShow,
        delay: Long
    )

    fun fireFullscreenAdScreenshotCaptureWithDelay(
        activity: Activity,
        adapter: NetworkAdapter,
        adType: Constants.AdType,
        screenshotFormat: ScreenshotFormat,
        quality: Int,
        shortestEdge: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShow,
        delay: Long
    )

    fun fireFullscreenAdScreenshotCaptureWithDelay(
        activityProvider: ActivityProvider,
        adapter: NetworkAdapter,
        adType: Constants.AdType,
        screenshotFormat: ScreenshotFormat,
        quality: Int,
        shortestEdge: Int,
        screenshotTrigger: ScreenshotTrigger,
        placementShow: PlacementShow,
        delay: Long
    )
}
