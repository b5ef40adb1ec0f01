/*
 * Builds, only when invoked, a log message naming the ad type and the cached ad held by the
 * reference.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import kotlin.jvm.internal.Ref

internal class AdNoLongerAvailableMessage(
    private val adType: AdType,
    private val adRef: Ref.ObjectRef<CachedAd?>,
) : () -> Any {

    override fun invoke(): Any {
        // The reference's element is read at invoke time, so the message shows its value at that
        // moment.
        return " $adType - no longer available ${adRef.element}"
    }
}
