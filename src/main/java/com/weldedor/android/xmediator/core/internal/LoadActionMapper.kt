/*
 * Routes the AdState Load action to LoadRouter; every other state gets no router.
 */
package com.weldedor.android.xmediator.core.internal

internal object LoadActionMapper : ActionRouter {

    override fun map(action: Enum<*>): ActionRouter? = when (action as AdState) {
        AdState.Load -> LoadRouter
        else -> null
    }
}
