// Stand-in for the Pangle SDK's banner (com.bytedance.sdk.openadsdk.api.banner): loadAd fills a
// banner of a supported size for a non-blank placement id, its bid price in mediaExtraInfo["price"];
// the banner view reports showing when on screen (attached to a window), a tap is a click.
package com.bytedance.sdk.openadsdk.api.banner

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.api.PangleStandIn

class PAGBannerSize(val width: Int, val height: Int)

class PAGBannerRequest(val adSize: PAGBannerSize)

interface PAGBannerAdLoadListener {
    fun onError(code: Int, message: String?)

    fun onAdLoaded(ad: PAGBannerAd)
}

interface PAGBannerAdInteractionListener {
    fun onAdShowed()

    fun onAdClicked()

    fun onAdDismissed()
}

class PAGBannerAd private constructor(context: Context, size: PAGBannerSize) {
    private var listener: PAGBannerAdInteractionListener? = null
    private var showed = false
    private var destroyed = false

    val mediaExtraInfo: Map<String, Any?> = mapOf("price" to PangleStandIn.price(size.width * size.height))

    /** The price the bid was won at, once [win] was called. */
    var winPrice: Double? = null
        private set

    val bannerView: View = object : FrameLayout(context) {
        init {
            setOnClickListener { if (!destroyed) listener?.onAdClicked() }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (!destroyed && !showed) {
                showed = true
                listener?.onAdShowed()
            }
        }
    }

    fun setAdInteractionListener(listener: PAGBannerAdInteractionListener?) {
        this.listener = listener
    }

    fun win(price: Double?) {
        winPrice = price
    }

    fun destroy() {
        destroyed = true
        listener = null
    }

    companion object {
        private val SIZES = setOf(320 to 50, 300 to 250, 728 to 90)

        @JvmStatic
        fun loadAd(placementId: String, request: PAGBannerRequest, listener: PAGBannerAdLoadListener) {
            val size = request.adSize
            when {
                placementId.isBlank() -> listener.onError(PangleStandIn.INVALID_PLACEMENT, "placement id is blank")
                (size.width to size.height) !in SIZES ->
                    listener.onError(PangleStandIn.INVALID_SIZE, "banner size ${size.width}x${size.height} not supported")
                else -> listener.onAdLoaded(PAGBannerAd(PangleStandIn.context(), size))
            }
        }
    }
}
