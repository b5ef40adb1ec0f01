/*
 * Reacts to a banner's impression outcome. On success it builds impression data, logs it at INFO,
 * posts the placement and ad unit ids on the banner's event bus and notifies the impression
 * listener. On failure it logs a warning and, only when the toggle is on, posts the placement id
 * and a ShowFailed error.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Level

internal class ImpressionResultHandler(private val banner: BannerController) : (ImpressionResult) -> Unit {
    override fun invoke(impressionResult: ImpressionResult) {
        when (impressionResult) {
            is ImpressionResult.Success -> {
                val data = ImpressionData.from(
                    banner.adRequest.getAdInstance().toReportedInstance(),
                    banner.adRequest.getAdInstance().partnerName, banner.placementId
                )

                banner.logger.log(
                    Level.INFO,
                    ImpressionLogWrapper(
                        banner = banner,
                        ImpressionSuccessLog(banner, data)
                    )
                )

                banner.eventBus.post(banner.placementId)
                banner.eventBus.post(banner.adUnitId)

                // The listener is called only when ImpressionData.from produced a value; the two
                // bus posts above happen either way.
                data?.let { banner.impressionListener?.notifyImpression(it) }
            }

            is ImpressionResult.Failure -> {
                val wrapperFactory = { it: () -> String ->
                    ImpressionLogWrapper(banner, it)
                }
                banner.logger.log(
                    Level.WARN,
                    wrapperFactory(ImpressionErrorLog(banner, impressionResult))
                )


                if (XMediatorToggles.bannerImpressionErrorEnabled) {
                    banner.eventBus.post(banner.placementId)
                    // ShowFailed is built from the failure's own code. With the toggle off, a
                    // failed impression is only logged.
                    banner.eventBus.post(ShowError.ShowFailed(impressionResult.code))
                }
            }
        }
    }
}
