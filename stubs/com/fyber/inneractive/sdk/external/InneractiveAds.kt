// Stand-in for the Fyber Marketplace SDK (com.fyber.inneractive.sdk.external): ad spots and the
// banner unit controller. A spot's request fills for a numeric spot id (else INVALID_INPUT);
// the selected controller then draws the ad into the view it is bound to. The ad logs its
// impression once that view is on screen (attached to a window), and a tap on it is a click.
package com.fyber.inneractive.sdk.external

import android.view.View
import android.view.ViewGroup
import java.util.UUID

enum class InneractiveErrorCode { INVALID_INPUT, NO_FILL, SPOT_DESTROYED }

data class ImpressionData(val spotId: String, val impressionId: String)

class InneractiveAdRequest(val spotId: String)

class InneractiveAdSpotManager private constructor() {
    fun createSpot() = InneractiveAdSpot()

    companion object {
        private val instance = InneractiveAdSpotManager()

        @JvmStatic
        fun get() = instance
    }
}

class InneractiveAdSpot internal constructor() {
    interface RequestListener {
        fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot)
        fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot, errorCode: InneractiveErrorCode)
    }

    val localUniqueId: String = UUID.randomUUID().toString()
    var selectedUnitController: InneractiveAdViewUnitController? = null
        private set
    private val controllers = mutableListOf<InneractiveAdViewUnitController>()
    private var requestListener: RequestListener? = null
    private var destroyed = false
    internal var filled: ImpressionData? = null
        private set

    val isReady: Boolean get() = !destroyed && filled != null

    fun addUnitController(controller: InneractiveAdViewUnitController?) {
        controller?.let { controllers += it; it.spot = this }
    }

    fun setRequestListener(listener: RequestListener?) {
        requestListener = listener
    }

    /**
     * The request is settled at once, on the calling thread, with no network call: any all-digit
     * spot id fills once a unit controller has been added. The SDK instead asks its servers and
     * reports the result later.
     */
    fun requestAd(request: InneractiveAdRequest) {
        val error = when {
            destroyed -> InneractiveErrorCode.SPOT_DESTROYED
            request.spotId.isEmpty() || !request.spotId.all(Char::isDigit) -> InneractiveErrorCode.INVALID_INPUT
            controllers.isEmpty() -> InneractiveErrorCode.NO_FILL
            else -> null
        }
        if (error != null) return requestListener?.onInneractiveFailedAdRequest(this, error) ?: Unit
        filled = ImpressionData(request.spotId, UUID.randomUUID().toString())
        selectedUnitController = controllers.first()
        requestListener?.onInneractiveSuccessfulAdRequest(this)
    }

    fun destroy() {
        destroyed = true
        filled = null
        controllers.forEach { it.destroy() }
    }
}

abstract class InneractiveUnitController {
    enum class AdDisplayError { VIEW_DETACHED, NO_AD }
}

class InneractiveAdViewUnitController : InneractiveUnitController() {
    internal var spot: InneractiveAdSpot? = null
    private var listener: InneractiveAdViewEventsListenerWithImpressionData? = null
    private var impressionLogged = false
    private var container: ViewGroup? = null

    fun setEventsListener(listener: InneractiveAdViewEventsListenerWithImpressionData?) {
        this.listener = listener
    }

    fun bindView(view: ViewGroup) {
        val spot = spot ?: return
        val ad = spot.filled ?: return listener?.onAdEnteredErrorState(spot, AdDisplayError.NO_AD) ?: Unit
        container = view
        // The ad drawn into the bound view is an empty View, not ad content.
        view.addView(View(view.context))
        view.setOnClickListener { if (container === view) listener?.onAdClicked(spot) }
        val onScreen = {
            if (!impressionLogged && container === view) {
                impressionLogged = true
                listener?.onAdImpression(spot)
                listener?.onAdImpression(spot, ad)
            }
        }
        if (view.isAttachedToWindow) onScreen()
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = onScreen()
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun destroy() {
        container?.removeAllViews()
        container = null
        listener = null
    }
}

interface InneractiveAdViewEventsListenerWithImpressionData {
    fun onAdImpression(adSpot: InneractiveAdSpot)
    fun onAdClicked(adSpot: InneractiveAdSpot)
    fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot)
    fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot)
    fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError)
    fun onAdExpanded(adSpot: InneractiveAdSpot)
    fun onAdResized(adSpot: InneractiveAdSpot)
    fun onAdCollapsed(adSpot: InneractiveAdSpot)
    fun onAdImpression(adSpot: InneractiveAdSpot, data: ImpressionData)
}
