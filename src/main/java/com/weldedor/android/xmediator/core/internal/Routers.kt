package com.weldedor.android.xmediator.core.internal

/** Routes an ad's actions: [map] for state and banner actions, [resolve] for event actions; null ends the route. */
internal interface ActionStateMachine {
    interface ActionRouter {
        fun map(action: Enum<*>): ActionRouter? = null

        fun resolve(action: EventAction): ActionRouter? = null
    }
}

internal typealias ActionRouter = ActionStateMachine.ActionRouter

internal enum class BannerAction { Request, Show, Impression, Click, Cancel }

internal enum class EventAction { Track, FireAndForget, Drop }

internal enum class AdState { Load, Show, Destroy }

internal object ShowActionRouter : ActionRouter

internal object CancelActionRouter : ActionRouter

internal object FireAndForgetRouter : ActionRouter

internal object LoadRouter : ActionRouter
