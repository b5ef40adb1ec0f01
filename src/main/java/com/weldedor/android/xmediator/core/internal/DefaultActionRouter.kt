/*
 * Routes Track actions to ActionStrategyResolver and FireAndForget actions to FireAndForgetRouter;
 * any other action resolves to null.
 */
package com.weldedor.android.xmediator.core.internal

internal object DefaultActionRouter : ActionStateMachine.ActionRouter {

    override fun resolve(action: EventAction): ActionStateMachine.ActionRouter? {
        return when (action) {
            EventAction.Track -> ActionStrategyResolver
            EventAction.FireAndForget -> FireAndForgetRouter
            else -> null
        }
    }
}
