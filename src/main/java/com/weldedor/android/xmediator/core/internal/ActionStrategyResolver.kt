/*
 * Picks the next ActionRouter for a BannerAction by its ordinal. Passing any other enum type
 * throws ClassCastException at the cast.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.utils.XMediatorToggles

internal object ActionStrategyResolver : ActionRouter {

    // Branches follow the declaration order of BannerAction
    override fun map(action: Enum<*>): ActionRouter? = when ((action as BannerAction).ordinal) {
        // Ordinal 0 returns null while this toggle is on, and otherwise returns this resolver
        // itself.
        0 -> if (XMediatorToggles.bannerRequestCancellingFixEnabled) null
        else ActionStrategyResolver
        1 -> ShowActionRouter
        2, 3 -> DefaultActionRouter
        4 -> CancelActionRouter
        else -> throw NoWhenBranchMatchedException()
    }
}
