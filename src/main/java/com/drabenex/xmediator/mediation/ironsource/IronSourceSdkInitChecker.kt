/*
 * Remembers, for the whole process, the class of the first network that calls checkInit. Later
 * calls succeed only for that same class; any other class gets a log entry and ReInitialization.
 * Nothing ever clears the owner.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource

/**
 * ironSource demand-only and LevelPlay start the same SDK. The first network to start it keeps it;
 * the other one is refused.
 */
internal object IronSourceSdkInitChecker {
    private var initializedBy: Class<*>? = null

    @Synchronized
    fun checkInit(network: Class<*>): Either<AdapterLoadError, Unit> {
        // The first caller becomes the owner inside this synchronized call. If class A calls
        // first, A keeps succeeding and B is refused.
        val owner = initializedBy ?: network.also { initializedBy = it }
        return if (owner == network) {
            success(Unit)
        } else {
            XMediatorLogger.error(Category.ironSource) {
                "The ironSource SDK was already started by ${owner.simpleName}; ${network.simpleName} cannot start it"
            }
            error(AdapterLoadError.ReInitialization)
        }
    }
}
