/*
 * Loads one Fyber banner into a LinearLayout container that it exposes as view. load creates an ad
 * spot, attaches a view unit controller, builds the container and then requests the ad for the
 * configured spot id. The request listener reports success or failure to loadListener and binds
 * the controller into the container. After that, the events listener forwards clicks, opens,
 * expansions, collapses, display errors and impressions to showListener, and destroy releases the
 * spot and controller and drops the container.
 */
package com.drabenex.xmediator.mediation.fyber

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fyber.utils.fyber
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

class FyberBannerAdapter(
    private val fyberLoadParams: FyberLoadParams,
    private val applicationContext: Context,
) : BannerAdapter {

    /**
     * Both are created on each load and released in destroy; the success callback binds this
     * controller field, while event listening is set on the spot's selected controller.
     */
    private var spot: InneractiveAdSpot? = null
    private var controller: InneractiveAdViewUnitController? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null
    /**
     * This adapter reports impressions itself, through showListener.onNetworkImpression, when
     * Fyber delivers impression data.
     */
    override var networkImpressionAware = true

    override fun load() {
        XMediatorLogger.debug(Category.fyber) { "call onLoad: spotId -> ${fyberLoadParams.spotId}" }

        // The spot must exist before createController, which attaches the controller to it. view
        // must be set before the request because the success callback casts it to ViewGroup to
        // bind the ad.
        createSpot()
        createController()

        view = getViewGroup()

        performAdRequest()
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.fyber) { "call onDestroy: spotId -> ${fyberLoadParams.spotId}" }

        spot?.destroy()
        controller?.destroy()

        view = null
    }

    private fun getViewGroup(): LinearLayout {
        // The container takes full width and content height; it starts empty, and the ad is bound
        // into it only after a successful load.
        val linearLayout = LinearLayout(applicationContext)
        val layParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        linearLayout.layoutParams = layParams

        return linearLayout
    }

    private fun createController() {
        controller = InneractiveAdViewUnitController()
        // If no spot exists, the controller is created but never attached.
        spot?.addUnitController(controller)
    }

    private fun createSpot() {
        spot = InneractiveAdSpotManager.get().createSpot()
    }

    /**
     * Does nothing when spot is null; the listener is set before requestAd so that the result
     * callbacks reach this adapter.
     */
    private fun performAdRequest() =
        spot?.also {
            it.setRequestListener(FyberLoadListener())
            it.requestAd(
                buildAdRequest()
            )
        }

    private fun buildAdRequest() =
        InneractiveAdRequest(
            fyberLoadParams.spotId
        )

    inner class FyberLoadListener : InneractiveAdSpot.RequestListener {

        override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
            // Unit Controller can be retrieved from the Ad Spot
            val controller = spot?.selectedUnitController
            controller?.setEventsListener(FyberAdViewEventsListener())

            // A successful request still counts as a failure with reason SPOT_NOT_READY when the
            // spot reports that it is not ready.
            if (spot?.isReady == true) {
                XMediatorLogger.debug(Category.fyber) {
                    "onInneractiveSuccessfulAdRequest: adSpot -> ${adSpot.localUniqueId}"
                }
                // onLoaded is reported before the ad is bound into the container, so the caller
                // hears of the load while view is still empty.
                loadListener?.onLoaded(
                    AdapterLoadInfo(adunitId = adSpot.localUniqueId)
                )

                this@FyberBannerAdapter.controller?.bindView(view as ViewGroup)
            } else {
                XMediatorLogger.debug(Category.fyber) {
                    "onInneractiveSuccessfulAdRequest: spot not ready"
                }
                loadListener?.onFailedToLoad(
                    AdapterLoadError.RequestFailed(reason = "SPOT_NOT_READY")
                )
            }
        }

        override fun onInneractiveFailedAdRequest(
            adSpot: InneractiveAdSpot,
            error: InneractiveErrorCode
        ) {
            XMediatorLogger.debug(Category.fyber) {
                "onInneractiveFailedAdRequest: adSpot -> ${adSpot.localUniqueId}, error -> $error"
            }
            // The enum name of the Fyber error code becomes the failure reason.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(reason = error.name)
            )
        }
    }

    inner class FyberAdViewEventsListener :
        InneractiveAdViewEventsListenerWithImpressionData {

        /**
         * Left empty: impressions are forwarded only from the overload that carries
         * ImpressionData, at the end of this class.
         */
        override fun onAdImpression(adSpot: InneractiveAdSpot) {
        }

        override fun onAdClicked(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) {
                "onAdClicked: adSpot -> ${adSpot.localUniqueId}"
            }
            showListener?.onClicked()
        }

        override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) {
                "onAdWillOpenExternalApp: adSpot -> ${adSpot.localUniqueId}"
            }
            // Opening an external app and expanding the ad are both reported as onShowed, so
            // showListener may receive it more than once for one ad.
            showListener?.onShowed()
        }

        override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) {
                "onAdWillCloseInternalBrowser: adSpot -> ${adSpot.localUniqueId}"
            }
            // This is the optional callback for when the internal browser is about to be dismissed.
        }

        override fun onAdEnteredErrorState(
            adSpot: InneractiveAdSpot?,
            error: InneractiveUnitController.AdDisplayError
        ) {
            XMediatorLogger.warning(Category.fyber) {
                "onAdEnteredErrorState: error -> $error"
            }
            // Any display error becomes a generic ShowFailed, and the Fyber error is only logged.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed()
            )
        }

        override fun onAdExpanded(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) {
                "onAdExpanded: adSpot -> ${adSpot.localUniqueId}"
            }
            showListener?.onShowed()
        }

        override fun onAdResized(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) {
                "onAdResized: adSpot -> ${adSpot.localUniqueId}"
            }
        }

        override fun onAdCollapsed(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) {
                "onAdCollapsed: adSpot -> ${adSpot.localUniqueId}"
            }
            // A collapse is reported to showListener as a dismissal.
            showListener?.onDismissed()
        }

        override fun onAdImpression(adSpot: InneractiveAdSpot, data: ImpressionData) {
            XMediatorLogger.debug(Category.fyber) {
                "onAdImpression: adSpot -> ${adSpot.localUniqueId}, data -> $data"
            }
            showListener?.onNetworkImpression()
        }
    }
}
