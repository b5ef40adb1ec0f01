/*
 * Reports the mobile carrier name as a single property for collected info. init obtains the
 * TelephonyManager only when carrier info is enabled, collectInfo reads its network operator name,
 * and close drops the reference.
 */
package com.weldedor.android.xmediator.core.internal

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import com.drabenex.xmediator.core.utils.XMediatorToggles

internal class CarrierInfoProvider : InfoProvider {
    private var telephonyManager: TelephonyManager? = null

    override fun init(application: Application) {
        if (XMediatorToggles.carrierInfoEnabled) {
            // as? gives null when the service is absent or of another type, and collectInfo then
            // reports an empty carrier.
            telephonyManager = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        }
    }

    override fun collectInfo(infoLevel: InfoLevel): Map<String, Any> {
        // The toggle is checked again here, so the carrier is an empty string when the toggle is
        // off, before init, after close, or when the operator name is null.
        return mapOf(
            PropertyKeyMapper(PropertyKey.CARRIER) to
                (
                    telephonyManager
                        .takeIf { XMediatorToggles.carrierInfoEnabled }
                        ?.networkOperatorName.orEmpty()
                    )
        )
    }

    override fun close() {
        telephonyManager = null
    }
}
