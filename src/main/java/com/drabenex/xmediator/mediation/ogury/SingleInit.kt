/*
 * Remembers the Ogury init params last recorded, so the network can report whether the SDK was
 * started and reject a start with a different asset key. isInitializedFor only reads this record,
 * and wasInitializedWith must be called after a successful start to fill it.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury

internal class SingleInit {
    fun isInitializedFor(params: OguryInitParams): Either<AdapterLoadError, Boolean> {
        val lastInitParams = this.lastInitParams
        // Only the asset key is compared: with "A" stored, "A" gives success(true) and "B" gives a
        // ReInitialization error, while nothing stored gives success(false).
        return if (lastInitParams != null && lastInitParams.assetKey != params.assetKey) {
            XMediatorLogger.warning(Category.ogury) { "ReInitialization: $lastInitParams" }
            error(AdapterLoadError.ReInitialization)
        } else {
            success(lastInitParams != null)
        }
    }

    fun wasInitializedWith(params: OguryInitParams) {
        lastInitParams = params
    }

    var lastInitParams: OguryInitParams? = null
        private set
}
