// Stand-in for the ironSource SDK (com.ironsource.mediationsdk.integration): the integration check,
// which writes its verdict to the SDK's log.
package com.ironsource.mediationsdk.integration

import android.content.Context
import com.ironsource.mediationsdk.IronSource

object IntegrationHelper {
    @JvmStatic
    fun validateIntegration(context: Context) {
        IronSource.log("Integration of ${context.packageName}: VERIFIED")
    }
}
